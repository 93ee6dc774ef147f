package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class TrackDownloadCallback implements Downloader.Listener {
  final Audio414912 owner;
  final AudioItem item;
  
  TrackDownloadCallback(Audio414912 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int error) {
    // Only error codes -3 and -1 keep the stream URL as the last bad one; other errors are dropped.
    if (error == -3 || error == -1) {
      owner.lastBadHtml = url;      
    }
  }
  
  @Override
  public final void onResult(DownloadResult metadata) {
    owner.showTrackInfo(item, metadata);
  }
}
