/*
 * Checks three rules of PassAction. An archive whose pass.json identifiers would put the pass
 * outside the pass tree is refused with nothing written. A zipped sample pass comes back with logo
 * and strip paths into its stored copy. Change messages come only from fields that both changed
 * and carry a changeMessage.
 */
package hk.solvalio.pass.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.model.Pass;
import hk.solvalio.pass.walletapp.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassRulesTest {

    @Test
    public void passWhoseIdentifiersLeaveThePassTreeIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pass.json"));
            // The archive holds pass.json alone. A passTypeIdentifier of ".." steps up out of the
            // folder that pass types live in, so without the check the serial folder "escaped"
            // would land outside the pass tree.
            zip.write("{\"passTypeIdentifier\": \"..\", \"serialNumber\": \"escaped\"}".getBytes(StandardCharsets.UTF_8));
        }

        // Refusal shows as a null result rather than an exception.
        assertNull(new PassAction().savePKPassFile(Host.app(), new ByteArrayInputStream(bytes.toByteArray())));

        assertFalse(new File(Host.app().getFilesDir(), "escaped").exists());
        // The files folder must be entirely empty, so the refusal leaves nothing behind, not even
        // a type folder or unzipped leftovers.
        assertEquals(0, Host.app().getFilesDir().list().length);
    }

    @Test
    public void savedPassPointsAtItsStoredImages() throws Exception {
        File pkpass = File.createTempFile("sample", ".pkpass");
        // The sample pass folder is zipped into a temp .pkpass so that it reaches savePKPassFile
        // as a stream, as a downloaded file would.
        ZipUtils.zipFolder("stubs/passes/pass.example.coffee/C0FFEE01", pkpass.getPath());

        PKPass saved = new PassAction().savePKPassFile(Host.app(), new FileInputStream(pkpass));

        // The logo path must be exactly logo.png in the folder stored for the sample serial, and
        // the strip path must name an existing file, so the returned paths point at the saved
        // copy.
        assertEquals(new File(Host.stored(Host.SERIAL), "logo.png").getPath(), saved.getLogo());
        assertTrue(new File(saved.getStrip()).isFile());
    }

    /**
     * Builds a store card from the given header field objects, with the other field lists empty,
     * so each test varies only the headers.
     */
    private static Pass pass(String headerFields) {
        return new Gson().fromJson("{\"storeCard\": {\"headerFields\": [" + headerFields + "], \"primaryFields\": [], "
                + "\"secondaryFields\": [], \"backFields\": []}}", Pass.class);
    }

    @Test
    public void changeMessagesOnlyForChangedFieldsThatHaveOne() {
        Pass before = pass("{\"key\": \"points\", \"value\": 120}, {\"key\": \"level\", \"value\": \"Gold\"}");
        Pass after = pass("{\"key\": \"points\", \"value\": 150, \"changeMessage\": \"Now %@ points\"},"
                + "{\"key\": \"level\", \"value\": \"Silver\"}, {\"key\": \"new\", \"value\": \"1\", \"changeMessage\": \"New %@\"}");

        // Only points both changed (120 to 150) and has a changeMessage, so its %@ becomes 150.
        // Level changed but has no message. The field new has a message but no earlier value.
        // Neither of these yields a message.
        assertEquals(Arrays.asList("Now 150 points"), new PassAction().getChangeMessages(before, after));
        // A pass compared with itself yields null, not an empty list.
        assertNull(new PassAction().getChangeMessages(after, after));
    }
}
