/*
 * Checks the info screen in three steps. It shows the version code, and it sends each legal page
 * to a browser as an https VIEW intent whose page the backend serves. It sends the log file to a
 * mail app through the FileProvider, or shows a toast when no log exists. Apps that handle these
 * intents are registered with HostApps before the clicks that need them.
 */
package it.garnotix.myapplication.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.HostApps;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import standin.backend.BackendState;

/** The version, the legal pages in the browser, the log sent by e-mail. */
public class DisclaimerActivityTest extends AppTestBase {

    @Test
    public void infoShowsTheVersionAndOpensTheLegalPagesAndTheReportMail() throws Exception {
        HostApps.forgetFileProviderRoots();
        DisclaimerActivity info = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertEquals("150", ((TextView) info.findViewById(R.id.activity_disclaimer_version_code)).getText().toString());

        // the browser gets the pages that the backend serves
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        HostApps.installApp(app, "com.example.browser", browser);
        info.findViewById(R.id.activity_disclaimer_user_agreement_button).performClick();
        // getNextStartedActivity also removes the intent, so the next click's intent is read
        // fresh.
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://service.example/user-agreement", page.getDataString());
        // browse fetches the URL itself, so this check proves the backend serves a page with the
        // seeded title at that address.
        assertTrue(browse(page).contains(BackendState.seed().userAgreement.title));
        info.findViewById(R.id.activity_disclaimer_privacy_policy_button).performClick();
        page = shadowOf(info).getNextStartedActivity();
        assertEquals("https://service.example/privacy-policy", page.getDataString());
        assertTrue(browse(page).contains(BackendState.seed().privacy.title));

        // no log yet: a toast, no mail
        info.findViewById(R.id.activity_disclaimer_send_report_button).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(app.getString(R.string.fileNotExists), toastText());

        // the e-mail app gets the log through the FileProvider
        Files.write(new File(app.getFilesDir(), Util.createLogFileName(app)).toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        // Registers a handler for ACTION_SEND with any MIME type, so the report intent has
        // somewhere to go.
        HostApps.install(app, Intent.ACTION_SEND, "*/*");
        info.findViewById(R.id.activity_disclaimer_send_report_button).performClick();
        Intent report = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertArrayEquals(new String[]{"support@service.example"}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Log " + app.getString(R.string.app_name), report.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = report.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's FileProvider authority, not a file path.
        assertEquals("it.garnotix.myapplication.speak.provider", attachment.getAuthority());
        // Reading through the content resolver confirms that the URI leads back to the bytes
        // written above.
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(attachment, "r");
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals("log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String browse(Intent page) throws Exception {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = new URL(page.getDataString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
