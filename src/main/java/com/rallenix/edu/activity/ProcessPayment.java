package com.rallenix.edu.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.HelloWebViewClient;
import com.rallenix.edu.helper.MyUtils;

/**
 * The payment gateway's page. FeeActivity starts it after writing the transaction under
 * center/<center>/transaction/initiated/<uid>/<key>, with "URL" (the gateway page), "key" (the
 * transaction) and "otpCode" (the amount). It shows the amount and the transaction and loads the
 * gateway page. The gateway is an outside billing service: nothing here marks a payment as paid,
 * so the transaction stays initiated and the fee statement stays unpaid. Close finishes.
 */
public class ProcessPayment extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView textViewAmount, textViewTransaction;
    private WebView webView;
    private Button buttonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_payment);
        init();

        String url = getIntent().getStringExtra("URL");
        MyUtils.logThis("payment url = " + url);
        textViewAmount.setText("Amount : " + getIntent().getStringExtra("otpCode") + " INR");
        textViewTransaction.setText("Transaction : " + getIntent().getStringExtra("key"));
        webView.loadUrl(url);
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Payment");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewAmount = findViewById(R.id.textViewAmount);
        textViewTransaction = findViewById(R.id.textViewTransaction);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelloWebViewClient());

        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
