package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, built from its four parallel string arrays (files, titles,
 * descriptions, types) or read back from the playlist file the screen's manager saved. The list
 * order is fixed; shuffle only changes the order in which advance() and previous() move.
 */
public class Playlist {

	/**
	 * A row of this type in the track types array is not a track: it marks the list as one the
	 * screen's playlist manager expands and keeps in its playlist file, and its title names the
	 * playlist.
	 */
	static final String EXPANDABLE_TYPE = "playlist";

	public enum PlaylistOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	public enum PlaylistBuildMode {
		AUTOMATIC
	}

	public String id;
	public String name;
	// Asset folder the asset tracks' file names are relative to.
	public String folder;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	// The rows the tracks were made from, one per track.
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] types;

	private final List<AudioItem> items = new ArrayList<>();
	private int[] shuffled;
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	/**
	 * Track count comes from files.length, and titles, descriptions and types are indexed alike,
	 * so each must be at least that long.
	 */
	private Playlist(String id, String name, String[] files, String[] titles, String[] descriptions, String[] types) {
		this.id = id;
		this.name = name;
		// The asset folder defaults to the id; fromJson overwrites it with the saved folder.
		this.folder = id;
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i], files[i])));
		}
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, not even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	// Draws a new play order for SHUFFLE.
	public void shuffle() {
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		Random random = new Random();
		// Fisher–Yates: j is drawn from 0..i, so every order is equally likely.
		for (int i = sequence.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = sequence[i];
			sequence[i] = sequence[j];
			sequence[j] = swap;
		}
		shuffled = sequence;
	}

	// The order advance() and previous() follow: the shuffled one in SHUFFLE (drawn on first use,
	// as screens set the order field directly), the list otherwise.
	private int[] playOrder() {
		if (order == PlaylistOrder.SHUFFLE) {
			// The order is redrawn when the track count changed, for example when a saved shuffle
			// no longer fits the list.
			if (shuffled == null || shuffled.length != items.size()) {
				shuffle();
			}
			return shuffled;
		}
		// A fresh identity order is built on every call.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A completed track is repeated in ONE_TRACK; past the
	 * last track a completed one stops (returns false) in OFF, anything else wraps to the first.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only on completion; a MANUAL advance still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] sequence = playOrder();
		// With no current track positionOf gives -1, so play starts at position 0.
		int position = positionOf(sequence, currentIndex) + 1;
		// For example, with 3 tracks in SEQUENTIAL order and current 2, position is 3. A completed
		// track stops in OFF; anything else wraps to 0.
		if (position >= sequence.length) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence[position];
		return true;
	}

	// Moves to the previous track in play order, from the first to the last.
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] sequence = playOrder();
		// With no current track, -1 - 1 = -2 also wraps to the last position.
		int position = positionOf(sequence, currentIndex) - 1;
		if (position < 0) {
			position = sequence.length - 1;
		}
		currentIndex = sequence[position];
		return true;
	}

	// Same tracks in the same play order.
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		// In SHUFFLE this compares the shuffled orders, and calling playOrder may draw one on
		// either list.
		return Arrays.equals(playOrder(), other.playOrder());
	}

	public boolean isSamePlaylist(Playlist other) {
		// Lists with a null id never match, not even each other.
		return other != null && id != null && id.equals(other.id);
	}

	// Nothing to prepare: isEqualTo compares the fields directly.
	public static void validateState() {
	}

	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) object;
		// playerState is not part of the comparison.
		return isSamePlaylist(other) && equal(name, other.name) && equal(folder, other.folder)
				&& order == other.order && repeatMode == other.repeatMode
				&& currentIndex == other.currentIndex && hasSameTracks(other);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * True when the screen's arrays mark the list as one its playlist manager expands: a row of
	 * type "playlist" with a file entry.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Rows past the end of the shorter array are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (EXPANDABLE_TYPE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("order", order.name());
		json.put("repeatMode", repeatMode.name());
		json.put("currentIndex", currentIndex);
		json.put("files", new JSONArray(Arrays.asList(files)));
		json.put("titles", new JSONArray(Arrays.asList(titles)));
		json.put("descriptions", new JSONArray(Arrays.asList(descriptions)));
		json.put("types", new JSONArray(Arrays.asList(types)));
		// The shuffle is saved only once drawn, so a reloaded SHUFFLE list keeps its order.
		if (shuffled != null) {
			JSONArray sequence = new JSONArray();
			for (int index : shuffled) {
				sequence.put(index);
			}
			json.put("shuffled", sequence);
		}
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// JSONObject.put with a null value removes the key, so a null id or name is absent from
		// the file and reads back as null here.
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null),
				strings(json.getJSONArray("files")), strings(json.getJSONArray("titles")),
				strings(json.getJSONArray("descriptions")), strings(json.getJSONArray("types")));
		// Set after construction because the constructor sets folder to the id.
		playlist.folder = json.optString("folder", null);
		// An unknown name throws IllegalArgumentException, which readPlaylist turns into an
		// IOException.
		playlist.order = PlaylistOrder.valueOf(json.getString("order"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray sequence = json.optJSONArray("shuffled");
		if (sequence != null) {
			// A saved shuffle of the wrong length is redrawn by playOrder on first use.
			playlist.shuffled = new int[sequence.length()];
			for (int i = 0; i < playlist.shuffled.length; i++) {
				playlist.shuffled[i] = sequence.getInt(i);
			}
		}
		// Set last, through setCurrentIndex, so that a saved index beyond the track count becomes
		// -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	private static String[] strings(JSONArray array) throws JSONException {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	/**
	 * Builds a playlist from a screen's arrays (fromResources) or, in a playlist manager, from the
	 * rows of an existing playlist plus more rows (addTracks). The path is the playlist's id and
	 * asset folder.
	 */
	public static class PlaylistBuilder {
		public String path;
		public PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		// Rows to start from; addTracks appends to them.
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] types;

		private String name;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * path and name stay null, so name can come from the first "playlist" row.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.path = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		public PlaylistBuilder addTracks(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTypes) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			List<String> allFiles = rows(files);
			List<String> allTitles = rows(titles);
			List<String> allDescriptions = rows(descriptions);
			List<String> allTypes = rows(types);
			for (int i = 0; i < moreFiles.length; i++) {
				// Missing entries are filled with "", so all four lists keep the length of files,
				// as the Playlist constructor requires.
				String type = (i < moreTypes.length) ? moreTypes[i] : "";
				String title = (i < moreTitles.length) ? moreTitles[i] : "";
				// A marker row is not a track. Only the first marker names the playlist, unless a
				// name was given.
				if (EXPANDABLE_TYPE.equals(type)) {
					if (name == null) {
						name = title;
					}
					continue;
				}
				allFiles.add(moreFiles[i]);
				allTitles.add(title);
				allDescriptions.add((i < moreDescriptions.length) ? moreDescriptions[i] : "");
				allTypes.add(type);
			}
			files = allFiles.toArray(new String[0]);
			titles = allTitles.toArray(new String[0]);
			descriptions = allDescriptions.toArray(new String[0]);
			types = allTypes.toArray(new String[0]);
			return this;
		}

		private static List<String> rows(String[] strings) {
			return (strings != null) ? new ArrayList<>(Arrays.asList(strings)) : new ArrayList<String>();
		}

		public Playlist build() {
			setState(PlaylistLoader.LoaderState.RUNNING);
			// Nothing was added: the Playlist constructor gets four empty arrays rather than null.
			if (files == null) {
				addTracks(new String[0], new String[0], new String[0], new String[0]);
			}
			Playlist playlist = new Playlist(path, name, files, titles, descriptions, types);
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			// Stays CANCELLED if cancelled meanwhile, but the playlist is still returned.
			setState(PlaylistLoader.LoaderState.DONE);
			return playlist;
		}

		// Called from another thread than the one building.
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private void setState(PlaylistLoader.LoaderState newState) {
			// Once CANCELLED, the state never changes again.
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}
	}

	/**
	 * Reads a playlist file (load, then readPlaylist) or writes one (save), as JSON in the app's
	 * private files. A manager cancels it from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		// When the file was saved, in milliseconds.
		public long timestamp;

		/**
		 * Only save uses this, so a loader made with the no-argument constructor is for load and
		 * readPlaylist.
		 */
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		// Reads the file; a missing file throws FileNotFoundException.
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp is a JSONException: the state becomes ERROR and an
				// IOException is thrown.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.ERROR);
				// JSON errors come out as IOException naming the file, so callers handle a single
				// type.
				throw new IOException(filename + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.ERROR);
				throw e;
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			// load must have succeeded first.
			if (json == null) {
				throw new IOException("no playlist file read");
			}
			try {
				// Each call builds a new Playlist from the same JSON.
				return fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.ERROR);
				throw new IOException(e.getMessage(), e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			// MODE_PRIVATE replaces any existing file of that name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject saved = playlist.toJson();
				// The timestamp goes into the saved object only; load reads it back.
				saved.put("timestamp", System.currentTimeMillis());
				out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.ERROR);
				throw new IOException(e.getMessage(), e);
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.ERROR;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}
	}
}
