package es.lannerio.appvisadorcity.services.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives UploadService's broadcasts between register and unregister.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String uploadId = intent.getStringExtra(UploadService.UPLOAD_ID);
        if (intent.hasExtra(UploadService.ERROR)) {
            onError(uploadId, (Exception) intent.getSerializableExtra(UploadService.ERROR));
        } else if (intent.hasExtra(UploadService.RESPONSE)) {
            onCompleted(intent.getStringExtra(UploadService.RESPONSE));
        } else {
            onProgress(uploadId, intent.getIntExtra(UploadService.PROGRESS, 0));
        }
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(UploadService.BROADCAST_UPLOAD));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String serverResponse);
}
