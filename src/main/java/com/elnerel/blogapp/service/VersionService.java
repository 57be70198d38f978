package com.elnerel.blogapp.service;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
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
        JSONObject result = JSONObject.parseObject(response);
        JSONObject data = result == null ? null : result.getJSONObject("data");
        if (data != null && "y".equals(data.getString("need_update"))) {
            service.showVersionDialog(data.getString("download_url"),
                    service.getString(R.string.new_version_title, data.getString("version_name")),
                    data.getString("update_info"));
        } else {
            Toast.makeText(service.getApplicationContext(), R.string.already_newest, Toast.LENGTH_SHORT).show();
            service.stopSelf();
        }
    }
}
