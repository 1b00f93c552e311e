/*
 * Posts a video file, the upload token and fixed text fields as a multipart request to the
 * endpoint obtained from the video service. It runs as an AsyncTask. The upload runs in
 * doInBackground, which buffers the reply so that onPostExecute can read it on the UI thread.
 * onPostExecute turns the reply into a JSONObject and passes it to the listener once, if a
 * listener is set. A failed request gives an empty object, and a status other than 200 gives an
 * object with an error description. Progress is forwarded through uploadProgress while the body is
 * written.
 */
package gr.dorrafen.assets;

import android.os.AsyncTask;
import android.util.Log;

import gr.dorrafen.generic.GeneralMultiPartEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * An AsyncTask can be executed only once, so each upload needs a new instance.
 */
public class VideoUploadManager extends AsyncTask<Void,Void,Integer> {

    private HttpResponse response;
    private String token;
    private String url;
    private String videoPathToUpload;

    /**
     * Set from the file length before sending; File.length gives 0 for a missing file.
     */
    public long totalSize;

    public AssetUploadListener listener;

    public VideoUploadManager(final String urlParam,String tokenParam,String videoPathToUploadParam,AssetUploadListener listenerParam) {
        super();
        this.token = tokenParam;
        this.url = urlParam;
        this.videoPathToUpload = videoPathToUploadParam;
        this.listener = listenerParam;
    }

    public void upload() {
        // Starts the background task with no arguments.
        this.execute((Void[]) null);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {

            File fileToUpload = new File(videoPathToUpload);
            // For a 5,000,000-byte file, each progress callback reports the count received from
            // the entity together with 5000000.
            totalSize = fileToUpload.length();
            GeneralMultiPartEntity reqEntity = new GeneralMultiPartEntity(new GeneralMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    uploadProgress(num,totalSize);
                }

            });
            // The token from the prepare-upload step; the other text fields have fixed values.
            reqEntity.addPart("uploadtoken", new StringBody(token));
            reqEntity.addPart("callback", new StringBody(""));
            reqEntity.addPart("title", new StringBody("some title"));
            reqEntity.addPart("description", new StringBody("some description"));
            reqEntity.addPart("tags", new StringBody("tag"));
            reqEntity.addPart("file", new FileBody(fileToUpload));

            httppost.setEntity(reqEntity);

            // Allows a redirect chain that visits the same URL more than once.
            httppost.getParams().setParameter("http.protocol.allow-circular-redirects",true) ;

            // Kept for onPostExecute, with its body already read here off the UI thread. It stays
            // null if an IOException occurs.
            HttpResponse reply = httpclient.execute(httppost);
            if (reply.getEntity() != null) {
                reply.setEntity(new BufferedHttpEntity(reply.getEntity()));
            }
            this.response = reply;



        } catch (IOException e) {
            Log.e("clear", "error uploading video " + e.getMessage());
        }
        // Returns 1 in every case; onPostExecute does not use the value.
        return 1;
    }

    public void uploadProgress(long current, long total) {
        // No null check here, unlike onPostExecute, so progress needs a listener.
        listener.assetUploadManagerProgress(current, total);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The default result, which is sent unchanged when there is no response or when parsing
        // fails.
        JSONObject jObj = new JSONObject();
        // No response when the upload request itself failed
        if (this.response == null) {
            if (listener != null) {
                listener.assetUploadManagerWithViddlerJsonResult(jObj);
            }
            return;
        }
        // A status of 403, for example, produces {"error":{"description":403}}.
        if (this.response.getStatusLine().getStatusCode()!=200) {
            Log.d("clear", "error uploading video " + this.response.getStatusLine().getStatusCode());
            try {
                jObj.put("error", new JSONObject().put("description",this.response.getStatusLine().getStatusCode()));
            } catch (Exception ignored) {
            } finally {
                if (listener != null) {
                    listener.assetUploadManagerWithViddlerJsonResult(jObj);
                }
            }
        }
        else {
            try {
                // Read the response, which doInBackground has buffered
                BufferedReader reader = new BufferedReader( new InputStreamReader(this.response.getEntity().getContent(), "UTF-8"));
                // Only the first line is read; if it does not parse, jObj stays the empty object.
                String json = reader.readLine();
                jObj = new JSONObject(json);
            } catch (Exception ignored) {

            } finally {
                // The listener is called in the finally block, so it gets a result even when
                // reading fails.
                if (listener != null) {
                    listener.assetUploadManagerWithViddlerJsonResult(jObj);
                }
            }
        }
    }
}
