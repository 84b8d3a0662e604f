package com.cyvirel.mobileoa.web.webcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesModel;
import com.ea.net.response.EADefaultSubscriber;

/**
 * The manifest's launcher, without layout: runs the first config fetch, then opens the home by its action with
 * the launch extras and finishes, as LoginHandler's switchEnv does. A failed fetch makes the home show requestAgain.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigPropertiesModel.doRequest().subscribe(new EADefaultSubscriber<ConfigPropertiesEntity>() {
            @Override
            public void onNext(ConfigPropertiesEntity entity) {
                ConfigPropertiesModel.INIT_SUCCESS = true;
                openHome();
            }

            @Override
            public void onError(int code, String msg) {
                ConfigPropertiesModel.INIT_SUCCESS = false;
                openHome();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent("android.cyvirel.activity.WebCloudHomeActivity");
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
