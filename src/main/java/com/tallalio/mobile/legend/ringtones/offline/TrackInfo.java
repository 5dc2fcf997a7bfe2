/*
 * Holds four tag strings, and read builds one from a stream with mp3agic. It takes the 10-byte
 * header first. When that is an ID3v2 header, the tag is parsed from the header plus the bytes its
 * size names. Otherwise the whole stream is buffered and an ID3v1 tag is parsed from its last 128
 * bytes.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A track's tags as its file holds them; a tag the file lacks is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the audio file that in starts with: an ID3v2 tag at its head, else an
     * ID3v1 tag in its last 128 bytes. Returns null when it has neither.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[10];
        // A stream shorter than 10 bytes throws EOFException here, an IOException passed to the
        // caller.
        data.readFully(head);
        try {
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                // size: four 7-bit bytes, without the header and the footer flagged in bit 4
                int size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                        | (head[8] & 0x7f) << 7 | (head[9] & 0x7f) | ((head[5] & 0x10) != 0 ? 10 : 0);
                // E.g. size bytes 0,0,2,1 give 2 << 7 | 1 = 257; with the footer flag set, 267
                // bytes are read after the header.
                byte[] bytes = Arrays.copyOf(head, 10 + size);
                data.readFully(bytes, 10, size);
                ID3v2 tag = ID3v2TagFactory.createTag(bytes);
                String year = tag.getYear();
                // For a v2.4 tag with no year, the recording time stands in for it.
                if (year == null && tag instanceof ID3v24Tag) {
                    year = ((ID3v24Tag) tag).getRecordingTime();
                }
                return new TrackInfo(tag.getTitle(), tag.getArtist(), tag.getAlbum(), year);
            }
            // Without an ID3v2 header the whole stream is kept in memory, header included, because
            // ID3v1 sits in the last 128 bytes.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(head);
            byte[] buffer = new byte[8192];
            for (int n; (n = data.read(buffer)) > 0; ) {
                file.write(buffer, 0, n);
            }
            byte[] bytes = file.toByteArray();
            if (bytes.length < 128) {
                return null;
            }
            ID3v1 tag = new ID3v1Tag(Arrays.copyOfRange(bytes, bytes.length - 128, bytes.length));
            return new TrackInfo(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getYear());
        } catch (BaseException e) {
            return null;
        }
    }
}
