package com.elnerel.blogapp.service;

import android.widget.Toast;

import com.a.a.e;
import com.allenliu.versionchecklib.core.AVersionService;
import com.elnerel.blogapp.R;

/**
 * Reads the answer of /api/app/upgrade: {"meta":{"code"},"data":{version_name, need_update ("y"/"n"),
 * update_info, download_url}}. A newer version gets the version dialog; anything else says the app
 * is up to date.
 */
public class VersionService extends AVersionService {

    @Override
    public void onResponses(AVersionService service, String response) {
        e result = e.b(response);
        e data = result == null ? null : result.c("data");
        if (data != null && "y".equals(data.i("need_update"))) {
            service.showVersionDialog(data.i("download_url"),
                    service.getString(R.string.new_version_title, data.i("version_name")),
                    data.i("update_info"));
        } else {
            Toast.makeText(service.getApplicationContext(), R.string.already_newest, Toast.LENGTH_SHORT).show();
            service.stopSelf();
        }
    }
}
