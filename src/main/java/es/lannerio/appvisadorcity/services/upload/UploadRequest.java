package es.lannerio.appvisadorcity.services.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A multipart upload to hand to UploadService: the target URL, the files and the form parameters.
 */
public class UploadRequest {

    final Context context;
    final String url;
    final ArrayList<String> files = new ArrayList<>();
    final HashMap<String, String> parameters = new HashMap<>();

    public UploadRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void addFileToUpload(String path) {
        files.add(path);
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }
}
