/*
 * Fetches a stream's station name and current title in the background and hands them to a
 * MetadataListener on the main thread. fetchStreamInfo requests ICY metadata, takes the metadata
 * interval from the response headers or, failing that, from header text at the start of the body,
 * then reads past one block of audio and collects the metadata block after it. parseMetadata
 * splits that block into key-value pairs, and StreamTitle becomes the title.
 */
package com.mivorio.dev137436.app255810;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamMetadataTask extends AsyncTask<String, Void, StreamMetadataTask.StreamInfo> {
    MetadataListener listener;
    private long lastUpdateMillis;
    private long startTimeMillis;
    private long timeoutMillis;
    private String streamUrl;
    private boolean metadataUnsupported = false;

    /**
     * timeoutMillis serves as connect timeout, read timeout and the window for finding headers
     * inside the body.
     */
    public StreamMetadataTask(MetadataListener listener, long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Splits on semicolons and keeps each piece shaped as letters='value', later duplicates
     * replacing earlier ones; for example StreamTitle='A - B';StreamUrl=''; maps StreamTitle to A
     * - B and StreamUrl to an empty string.
     */
    private static Map<String, String> parseMetadata(String icyMetadata) {

        HashMap<String, String> metadata = new HashMap<>();
        final String metaDataPropFilter = ";";
        String[] data = icyMetadata.split(metaDataPropFilter);
        String metaDataKeyValueFilter = "^([a-zA-Z]+)=\\'(.*)\\'$";
        Pattern pattern = Pattern.compile(metaDataKeyValueFilter);
        Matcher matcher = null;
        for (int i = 0, dataLength = data.length; i < dataLength; i++) {
            matcher = pattern.matcher(data[i]);
            if (matcher.find()) metadata.put(matcher.group(1), matcher.group(2));
        }
        return metadata;
    }


    /**
     * Uses only url[0]; fields stay empty when nothing is found, and a malformed URL or I/O error
     * returns whatever was filled in before it.
     */
    private StreamInfo fetchStreamInfo(String... url) {
        BufferedInputStream bis = null;
        StreamInfo info = new StreamInfo();

        try{
            streamUrl = url[0];
            startTimeMillis = System.currentTimeMillis();
            URLConnection con = new URL(streamUrl).openConnection();
            // Asks a supporting server to interleave metadata blocks with the audio and announce
            // their spacing as icy-metaint.
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", "*/*");
            con.setConnectTimeout((int) timeoutMillis);
            con.setReadTimeout((int) timeoutMillis);
            con.connect();

            Map<String, List<String>> responseHeaders = con.getHeaderFields();
            bis = new BufferedInputStream(con.getInputStream());

            if (responseHeaders.containsKey("icy-name")) info.stationName = responseHeaders.get("icy-name").get(0);

            int iMetaDataInterval = -1;

            if(responseHeaders.containsKey("icy-metaint")) {
                iMetaDataInterval = Integer.parseInt(responseHeaders.get("icy-metaint").get(0));
            } else {

                // A response matching any content type listed by the four playlist classes is
                // marked unsupported and returns with at most the station name.
                List<String> unsupportedKeywords = new ArrayList<>(M3uPlaylist.contentTypes.size() + PlsPlaylist.contentTypes.size() + AsxPlaylist.contentTypes.size() + XspfPlaylist.contentTypes.size());
                unsupportedKeywords.addAll(M3uPlaylist.contentTypes);
                unsupportedKeywords.addAll(PlsPlaylist.contentTypes);
                unsupportedKeywords.addAll(AsxPlaylist.contentTypes);
                unsupportedKeywords.addAll(XspfPlaylist.contentTypes);

                if (HttpHelper.hasContentType(con, unsupportedKeywords)) {
                    metadataUnsupported = true;
                    if(bis != null){
                        try {
                            bis.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    return info;
                }
                // the headers may arrive in the stream body: read up to the blank line ending them
                RollingCharBuffer headersBuilder = new RollingCharBuffer(4096);


                long retryLimitStartTimeMillis = System.currentTimeMillis();
                int bytesRead = 0;
                // Reads byte by byte; the timeout is checked after every 32K bytes, and a read()
                // that waits longer than it fails.
                for(int i=0; (i =bis.read()) != -1;) {
                    headersBuilder.append((char)i);
                    if(headersBuilder.endsWith("\r\n\r\n")) {
                        break; // end of the headers
                    }

                    if(isCancelled()) return info; // give up

                    // The post-increment compares the old value, so the check runs on the 32770th
                    // byte of each window; within the timeout the counter resets.
                    if(bytesRead++ > 32768){
                        long elapsed = System.currentTimeMillis() - retryLimitStartTimeMillis;
                        // A negative elapsed time, from the clock moving backwards, counts as a
                        // timeout.
                        if(elapsed >= 0 && elapsed < timeoutMillis){
                            // keep reading until the timeout has passed
                            bytesRead = 0;
                        }else{
                            // no headers found in time, give up
                            metadataUnsupported = true;
                            return info;
                        }
                    }

                }
                // parse out headers
                Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher matcher = pattern.matcher(headersBuilder.toString());
                // Without a match the interval stays -1 and the check below returns early.
                if(matcher.find()) iMetaDataInterval = Integer.parseInt(matcher.group(2));
            }
            if (iMetaDataInterval == -1){
                metadataUnsupported = true;
                if(bis != null){
                    try {
                        bis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                return info;
            }

            lastUpdateMillis = System.currentTimeMillis();
            int iCount = 0;
            // 4080 is the largest block a length byte can announce (255 × 16), so the stop test
            // cannot fire before the length byte arrives.
            int iByteCount = 4080;
            StringBuilder sbMetaData = new StringBuilder(4080);
            int ch;
            // Example with interval 16000 and length byte 2: byte 16001 sets iByteCount to 32,
            // non-zero bytes 16002 to 16031 are kept, and the loop stops at byte 16033; a length
            // byte of 0 stops it at 16001 with nothing kept.
            while ((ch = bis.read()) != -1) {
                iCount++;
                // the byte after the audio block gives the metadata length in 16-byte units
                if (iCount == iMetaDataInterval + 1)
                    iByteCount = ch * 16;

                // filter out nulls
                if (iCount > iMetaDataInterval + 1 && iCount < (iMetaDataInterval + iByteCount) && ch != 0)
                    sbMetaData.append((char) ch);

                if (iCount > iMetaDataInterval + iByteCount || isCancelled()) break;
            }

            Map<String, String> streamInfo = parseMetadata(sbMetaData.toString());
            // Only StreamTitle is used, trimmed of surrounding whitespace.
            if (streamInfo.containsKey("StreamTitle")){
                info.title = streamInfo.get("StreamTitle");
                info.title = info.title.trim();
            }

        } catch(MalformedURLException exception) {
            // return what was collected so far
        } catch (IOException ignored) {
            // return what was collected so far
        } finally {
            // Runs on every exit, including returns that already closed the stream.
            try {
                if (bis != null)bis.close();
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }

            return info;
    }

    /**
     * Empty before fetchStreamInfo runs and after cancellation.
     */
    final public String getUrl(){
        return streamUrl!=null ? streamUrl : "";
    }

    @Override
    protected StreamInfo doInBackground(String... params) {

        return fetchStreamInfo(params);
    }

    public interface MetadataListener{
        void onStreamInfo(String streamTitle, String streamName);
    }

    final static class StreamInfo{
        String title = "";
        String stationName = "";
    }

    /**
     * Runs instead of onPostExecute after cancellation; clearing listener also makes the guard in
     * onPostExecute return.
     */
    @Override
    protected void onCancelled() {
        listener = null;
        streamUrl = "";
        lastUpdateMillis = 0;
    }

    @Override
    protected void onPostExecute(StreamInfo s) {
        if(isCancelled() || listener == null) return;

        if(s != null){
            listener.onStreamInfo(s.title, s.stationName);
        }else{
            listener.onStreamInfo("", "");
        }
    }
}
