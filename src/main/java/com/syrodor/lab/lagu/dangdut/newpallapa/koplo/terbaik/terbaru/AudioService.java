package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder on the model branch only, so the playlist managers compile; the service branch's
// AudioService replaces it at merge.
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing,
		Stopped,
		Playing,
		Paused
	}

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
