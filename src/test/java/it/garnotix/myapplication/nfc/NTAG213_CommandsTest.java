/*
 * Tests the NFC helpers against an Ntag213StandIn tag, registered through its RealTagTechnology
 * shadow. The first test reads credentials stored as JSON per wallet id in the app preferences and
 * checks which ones are valid. It then uses the valid pair to authenticate and read the tag's
 * merchant and machine ids, and expects IOException for a wrong password or a wrong expected
 * acknowledgement. The second test checks that the NFC status follows the shadow adapter's enabled
 * flag.
 */
package it.garnotix.myapplication.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.ReadTagDTO;
import standin.devices.Ntag213StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ntag213StandIn.RealTagTechnology.class)
public class NTAG213_CommandsTest {

    @Test
    public void tagIsReadWithTheWalletPasswordAndRefusedWithAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // The keys are wallet ids. Entry 8's pwd has half the characters of entry 7's, and the
        // test expects it to count as invalid.
        prefs.edit().putString("NFC_CREDENTIALS", "{\"7\":{\"pwd\":\"1A2B3C4D\",\"ack\":\"BEEF\"},\"8\":{\"pwd\":\"1A2B\",\"ack\":\"BEEF\"}}").commit();
        NfcCredentials credentials = NfcUtils.getNfcCredentials(prefs, 7);
        assertFalse(credentials.areInvalid());
        assertTrue(NfcUtils.getNfcCredentials(prefs, 8).areInvalid());
        // An id that is missing from the map gives null, not invalid credentials.
        assertNull(NfcUtils.getNfcCredentials(prefs, 9));

        // The tag is built with the password and acknowledgement it accepts, plus the merchant id
        // 0x0042 and machine id 2 that are read back below.
        Ntag213StandIn tag = new Ntag213StandIn("1A2B3C4D", "BEEF", 0x0042, 2);
        NfcA nfcA = NfcA.get(tag.newTag());
        // Each attempt gets its own connect and close, so every try starts from a newly connected
        // tag.
        nfcA.connect();
        ReadTagDTO read = NTAG213_Commands.authenticateAndReadData(nfcA, credentials.getPwd(), credentials.getAck());
        nfcA.close();
        assertEquals(0x0042, read.getMerchantId());
        assertEquals(2, read.getMachineId());

        nfcA.connect();
        try {
            // Only the last character of the password differs, and authentication must still fail
            // with IOException.
            NTAG213_Commands.authenticateAndReadData(nfcA, "1A2B3C4E", credentials.getAck());
            fail("wrong password accepted");
        } catch (IOException expected) {
        }
        nfcA.close();
        nfcA.connect();
        try {
            // The password is right but the expected acknowledgement differs, so the tag's answer
            // must be rejected.
            NTAG213_Commands.authenticateAndReadData(nfcA, credentials.getPwd(), "CAFE");   // not our tag
            fail("wrong PACK accepted");
        } catch (IOException expected) {
        }
        nfcA.close();
    }

    @Test
    public void nfcStatusFollowsTheAdapter() {
        Application app = RuntimeEnvironment.getApplication();
        // The NFC feature must be declared for an adapter to exist. With the adapter still off the
        // status is DISABLED, and enabling the shadow adapter turns it to ENABLED.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertEquals(NfcUtils.NfcStatus.DISABLED, NfcUtils.getNfcStatus(app));
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        assertEquals(NfcUtils.NfcStatus.ENABLED, NfcUtils.getNfcStatus(app));
    }
}
