/*
 * One GET to the machine-info host fetches an HTML page. Its body is rendered as styled text, and
 * a progress bar is shown while the request is pending. On any Volley error a fixed "not
 * available" string takes the place of the details. The request queue created for this screen is
 * stopped in onDestroy.
 */
package it.garnotix.myapplication.machine_info;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.jsoup.Jsoup;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Constants;

/**
 * Shows the information page of the machine tapped in MainActivity's info grid (int extra
 * "machineId"), read from the machine-info host (Constants.SPEAK_MACHINE_INFO, tag = machine id).
 */
public class MachineInfoActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MachineInfoActivity";

    private ProgressBar progressBar;
    private AppCompatTextView detailsTextView;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_info);

        // A missing extra gives 0, which is still shown and still requested.
        int machineId = getIntent().getIntExtra("machineId", 0);

        AppCompatButton backButton = findViewById(R.id.machine_info_back_button);
        backButton.setOnClickListener(v -> finish());
        ((AppCompatTextView) findViewById(R.id.machine_info_machine_id)).setText(getString(R.string.machine_info_machine_label, machineId));
        progressBar = findViewById(R.id.machine_info_progress_bar);
        detailsTextView = findViewById(R.id.machine_info_details);

        getMachineInfoTask(machineId);
    }

    @Override
    protected void onDestroy() {
        // The queue is created inside getMachineInfoTask, so the null check covers a destroy that
        // happens before it exists.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    private void getMachineInfoTask(int machineId) {
        progressBar.setVisibility(View.VISIBLE);
        // Each screen gets its own queue, which is why it must be stopped when the screen goes
        // away.
        requestQueue = Volley.newRequestQueue(this);
        String url = String.format(Constants.SPEAK_MACHINE_INFO, machineId);
        // Volley delivers both callbacks on the main thread, so they can update the views
        // directly.
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            progressBar.setVisibility(View.INVISIBLE);
            // la pagina e' HTML: si mostra il contenuto del body
            String body = Jsoup.parse(response).body().html();
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks instead of
            // blank lines.
            detailsTextView.setText(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }, error -> {
            progressBar.setVisibility(View.INVISIBLE);
            // The error text reaches only the log. The user sees the generic string set on the
            // next line.
            Log.e(LOG_TAG, "Errore nel recupero delle informazioni del distributore " + machineId + ": " + error);
            detailsTextView.setText(R.string.machine_info_not_available);
        });
        requestQueue.add(request);
    }
}
