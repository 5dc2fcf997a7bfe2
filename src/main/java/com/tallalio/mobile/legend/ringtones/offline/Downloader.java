/*
 * Each instance runs one lookup through PendingTask. doInBackground fetches and parses the page
 * and returns either a TrackResult or an Integer error code, and onPostExecute dispatches on that
 * type to the listener. The url field carries the request from the background call to the error
 * report.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's figures: fetches its server's status page (/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title") and parses it into a TrackResult. Every
 * lookup that is not cancelled ends in one call of the listener.
 */
final class Downloader extends PendingTask<String, Object> {

    interface DownloadListener {

        void onTrackResult(TrackResult result);

        /**
         * The lookup of url failed: -1 when the server has no status page there, -3 when the
         * reply is not one (both mean that url is not worth asking again), -2 when the request
         * itself failed.
         */
        void onError(String url, int errorCode);
    }

    private static final Pattern MARKUP = Pattern.compile("<[^>]*>");

    private final DownloadListener listener;
    private String url;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first url is used.
        url = urls[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // such servers send the page to browsers and the stream itself to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -1;
                }
                // the page is one short line; read no further in case the reply is a stream
                byte[] page = new byte[4096];
                int length = 0;
                try (InputStream in = connection.getInputStream()) {
                    for (int n; length < page.length
                            && (n = in.read(page, length, page.length - length)) > 0; ) {
                        length += n;
                    }
                }
                // Tags are stripped first, so a line wrapped in HTML leaves only its text.
                String text = MARKUP.matcher(new String(page, 0, length, "UTF-8")).replaceAll("");
                // The limit of 7 keeps commas in the song title inside the last field; for
                // example, "1,1,5,100,3,128,Hello, World" gives the title "Hello, World".
                String[] fields = text.trim().split(",", 7);
                if (fields.length < 7) {
                    return -3;
                }
                return new TrackResult(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            return -3;
        } catch (IOException e) {
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackResult) {
            listener.onTrackResult((TrackResult) result);
        } else {
            // Any result that is not a TrackResult is one of the Integer codes returned above.
            listener.onError(url, (Integer) result);
        }
    }
}
