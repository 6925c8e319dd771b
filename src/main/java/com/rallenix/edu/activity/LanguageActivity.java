package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;

/**
 * Picks the app language. The choice is stored as a language code in LocalDB, which the
 * dashboards turn into the default Locale when they open.
 */
public class LanguageActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private RadioGroup radioGroupLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = LanguageActivity.this;
        localDB = new LocalDB(context);

        radioGroupLanguage = findViewById(R.id.radioGroupLanguage);
        // The stored choice is shown checked before the listener is set, so it is not saved again.
        if (localDB.getDefaultLanguage().equals("hi")) {
            radioGroupLanguage.check(R.id.radioButtonHindi);
        } else if (localDB.getDefaultLanguage().equals("en")) {
            radioGroupLanguage.check(R.id.radioButtonEnglish);
        }
        radioGroupLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                localDB.setDefaultLanguage(checkedId == R.id.radioButtonHindi ? "hi" : "en");
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
