/*
 * Screen that, when created, makes sure a "firmware" folder exists inside the app's external files
 * directory. It shows a toast when storage isn't mounted writable or the folder can't be made.
 */
package com.selnotra.humidifier3;

import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {
    NetworkManager mNetManager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        createUpdateDirectory();
    }

    public void setNetworkManager(NetworkManager manager) {
        mNetManager = manager;
    }

    /**
     * Writable only when the state is MEDIA_MOUNTED, while a read-only mount still counts as
     * readable below.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public File getUpdateStorageDir(String folderName) {
        // folder inside the app's external files directory
        File file = new File(getExternalFilesDir(null), folderName);
        // mkdirs returns false when the folder already exists, and the isDirectory check keeps
        // that case from being reported. The File is returned either way, even if it couldn't be
        // created.
        if (!file.mkdirs() && !file.isDirectory()) {
            Toast.makeText(getApplicationContext(), "Erorr " + file.toString(), Toast.LENGTH_LONG).show();
        }

        return file;
    }

    public void createUpdateDirectory() {
        if (isExternalStorageWritable() == false) {
            Toast.makeText(getApplicationContext(), "Storage is no writable.", Toast.LENGTH_SHORT).show();
            return;
        }

        getUpdateStorageDir("firmware");
    }
}
