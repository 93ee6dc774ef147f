package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class TrackDownloadCallback implements Downloader.Listener {
  final Audio414912 owner;
  final AudioItem item;
  
  TrackDownloadCallback(Audio414912 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String text, int status) {
    // Only status codes -3 and -1 update the stream message; all other messages are dropped.
    if (status == -3 || status == -1) {
      owner.lastBadHtml = text;      
    }
  }
  
  @Override
  public final void onResult(DownloadResult metadata) {
    owner.showTrackInfo(item, metadata);
  }
}
