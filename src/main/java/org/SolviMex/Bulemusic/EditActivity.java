/*
 * The tag editor: shows the file name and the current title, artist, album and genre of the song
 * handed over by the song lists (filename, a File, and uri, its media store row), and on Save
 * writes the new ones into the file's ID3v2 tag and title, artist and album into the row.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

public class EditActivity extends Activity {
	private File file;
	private String uri;
	private EditText et_title;
	private EditText et_artist;
	private EditText et_album;
	private EditText et_genre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.id3_edit);
		file = (File) getIntent().getSerializableExtra("filename");
		uri = getIntent().getStringExtra("uri");
		et_title = (EditText) findViewById(R.id.et_title);
		et_artist = (EditText) findViewById(R.id.et_artist);
		et_album = (EditText) findViewById(R.id.et_album);
		et_genre = (EditText) findViewById(R.id.et_genre);
		((TextView) findViewById(R.id.id3_old_filename)).setText(file.getName());
		try {
			Mp3File mp3 = new Mp3File(file.getPath());
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			if (tag != null) {
				show(R.id.id3_old_title, et_title, tag.getTitle());
				show(R.id.id3_old_artist, et_artist, tag.getArtist());
				show(R.id.id3_old_album, et_album, tag.getAlbum());
				show(R.id.id3_old_genre, et_genre, tag.getGenreDescription());
			}
		} catch (Exception e) {
			Log.e("EditActivity", "cannot read the tags of " + file, e);
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void show(int oldId, EditText edit, String value) {
		((TextView) findViewById(oldId)).setText(value);
		edit.setText(value);
	}

	/**
	 * Mp3File cannot write over the file it reads, so the tagged copy replaces the file after.
	 */
	private void save() {
		String title = et_title.getText().toString();
		String artist = et_artist.getText().toString();
		String album = et_album.getText().toString();
		String genre = et_genre.getText().toString();
		try {
			Mp3File mp3 = new Mp3File(file.getPath());
			ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
			tag.setTitle(title);
			tag.setArtist(artist);
			tag.setAlbum(album);
			if (ID3v1Genres.matchGenreDescription(genre) >= 0) {
				tag.setGenreDescription(genre);
			}
			mp3.setId3v2Tag(tag);
			File tagged = new File(file.getPath() + ".tag");
			mp3.save(tagged.getPath());
			if (!tagged.renameTo(file)) {
				tagged.delete();
				throw new java.io.IOException("cannot replace " + file);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.ARTIST, artist);
			values.put(MediaStore.Audio.Media.ALBUM, album);
			getContentResolver().update(Uri.parse(uri), values, null, null);
			Toast.makeText(this, "Tags saved", Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			Log.e("EditActivity", "cannot write the tags of " + file, e);
			Toast.makeText(this, "Tags not saved", Toast.LENGTH_SHORT).show();
		}
	}
}
