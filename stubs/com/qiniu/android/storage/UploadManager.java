// Stand-in for the Qiniu upload SDK: put uploads the file's bytes under the key, with the upload
// token, to the stand-in storage (standin.BackendServer), then calls the handler with the outcome.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {
    private static final String STORAGE_URL = "http://qiniu.example/file/";

    public void put(String filePath, String key, String token, UpCompletionHandler handler, Object options) {
        ResponseInfo info;
        JSONObject response = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(STORAGE_URL + key).openConnection();
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "UpToken " + token);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                Files.copy(Paths.get(filePath), os);
            }
            info = new ResponseInfo(conn.getResponseCode());
            if (info.statusCode == 200) {
                response = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            info = new ResponseInfo(-1);
        }
        handler.complete(key, info, response);
    }
}
