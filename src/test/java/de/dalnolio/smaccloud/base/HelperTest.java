/*
 * Checks Helper's pure functions under Robolectric: AES encryption and its block-wise decryption,
 * hashing of bytes and streams, and the small formatting and plan rules the screens use. Most
 * tests feed fixed inputs and compare against expected strings; the crypto tests use a seeded
 * Random so the data is the same on every run. The plan and ads tests first write the associated
 * plan and the expiry flag through PreferenceHelper, which Helper then reads, so the order of
 * those writes inside a test matters.
 */
package de.dalnolio.smaccloud.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crypto, hash and request rules the server shares, and the rules the lists and plans use. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Decrypted the way LargeCryptoFileDownloadEncryptedFile reads the downloaded file. */
    @Test
    public void cryptoFileDecryptsBlockByBlockIncludingAShortLastBlock() throws Exception {
        byte[] plain = new byte[2 * 4096 + 100];
        new Random(7).nextBytes(plain);
        byte[] cipher = Helper.encryptBytes("user key", plain);
        // The length shows that encryptBytes pads each 4096-byte chunk on its own: each full chunk
        // grows to 4112 and the 100-byte tail to 112, so 8292 plain bytes become 2 * 4112 + 112 =
        // 8336.
        assertEquals(2 * 4112 + 112, cipher.length);

        InputStream in = new ByteArrayInputStream(cipher);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One buffer holds exactly one encrypted chunk of 4112 bytes; ByteArrayInputStream fills
        // it fully on each read until the last 112 bytes, so every transform call gets one whole
        // chunk.
        byte[] buffer = new byte[4096 + 16];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // copyOf trims the buffer to the bytes actually read, so the short last chunk is
            // passed without leftover bytes from the previous read.
            out.write(Helper.transform("user key", Arrays.copyOf(buffer, read)));
        }
        assertArrayEquals(plain, out.toByteArray());
        // With the wrong key the first chunk must not decrypt to the first 4096 plain bytes; only
        // inequality is checked, not how transform fails.
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 4096), Helper.transform("other key", Arrays.copyOf(cipher, 4112))));
    }

    /** AES-256-CBC, key = SHA-256 of the key text, zero IV: what the server computes too. */
    @Test
    public void encryptionMatchesTheAgreedCipher() throws Exception {
        byte[] cipher = Helper.encryptBytes("secret", "hello".getBytes(StandardCharsets.UTF_8));
        // Five input bytes pad to one 16-byte block, so the expected value is 32 hex characters.
        assertEquals("2b4d2165bbf90aa80e583f8c86de7b4f", hex(cipher));
    }

    @Test
    public void hashOfBytesAndOfStreamAgree() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Helper.computeHash("abc".getBytes(StandardCharsets.UTF_8)));
        byte[] file = new byte[10000];
        new Random(3).nextBytes(file);
        byte[] timestamp = "1700000000000".getBytes(StandardCharsets.UTF_8);
        byte[] joined = Arrays.copyOf(file, file.length + timestamp.length);
        System.arraycopy(timestamp, 0, joined, file.length, timestamp.length);
        // The stream form hashes the stream's content followed by the extra bytes: 10000 random
        // bytes plus the 13 bytes of the timestamp text must hash the same as the 10013-byte
        // joined array.
        assertEquals(Helper.computeHash(joined), Helper.computeHash(new ByteArrayInputStream(file), timestamp));
    }

    @Test
    public void listsShowIconsSizesAndDates() throws Exception {
        assertEquals(R.drawable.ic_folder1, Helper.getIconForMimeType("folder"));
        assertEquals(R.drawable.ic_image_svg, Helper.getIconForMimeType("image/png"));
        assertEquals(R.drawable.ic_unknown_file_svg, Helper.getIconForMimeType("application/pdf"));
        assertEquals(R.drawable.ic_unknown_file_svg, Helper.getIconForMimeType(null));

        // Sizes below 1024 stay in bytes; 1536 is 1.5 × 1024 and prints "1.5 KB", while an exact 5
        // × 1024 × 1024 prints "5 MB" with no decimal part.
        assertEquals("0 B", Helper.formatFileSize(0));
        assertEquals("1023 B", Helper.formatFileSize(1023));
        assertEquals("1.5 KB", Helper.formatFileSize(1536));
        assertEquals("5 MB", Helper.formatFileSize(5L * 1024 * 1024));

        // getDateFormat parses a text of the form year-month-day hour:minute:second, and
        // formatDate re-renders it with the given pattern, which drops the seconds.
        assertEquals("05.03.2024 14:07", Helper.formatDate("dd.MM.yyyy HH:mm", Helper.getDateFormat().parse("2024-03-05 14:07:09")));
        // The query string is removed and the space in the name comes back escaped as %20.
        assertEquals("my%20logo.png", Helper.getFileNameFromUrl("http://host/a/my logo.png?v=2"));
    }

    @Test
    public void plansAreNamedAndListTheirFeatures() {
        assertEquals(context.getString(R.string.label_free), Helper.getPlanName(context, "smac_free"));
        assertEquals(context.getString(R.string.label_plan_crypto), Helper.getPlanName(context, "crypto_monthly"));
        assertEquals(context.getString(R.string.label_plan_standard), Helper.getPlanName(context, "standard_yearly"));
        PreferenceHelper.setAssociatedPlan(context, "standard_monthly");
        // With a null plan id getPlanName falls back to the plan stored just above through
        // PreferenceHelper.
        assertEquals(context.getString(R.string.label_plan_standard), Helper.getPlanName(context, null));

        List<String> upgrade = Helper.getPlanFeatures(context, "standard_monthly", "smac_free");
        // Features are built for the target plan against the current one: an upgrade from free
        // starts with the "everything in" line naming the free plan.
        assertEquals(context.getString(R.string.plan_feature_everything_in, context.getString(R.string.label_free)), upgrade.get(0));
        List<String> downgrade = Helper.getPlanFeatures(context, "smac_free", "standard_monthly");
        // A downgrade to free lists exactly the free plan's feature array, with no "everything in"
        // line.
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.plan_features_free)), downgrade);
        assertTrue(Helper.getPlanFeatures(context, "crypto_monthly", "crypto_monthly").contains(context.getString(R.string.crypto_feature_line1)));
    }

    @Test
    public void adsShowOnFreeOrExpiredPlansOnly() {
        // An empty plan counts as free and shows ads; a paid plan hides them until the expiry flag
        // is set, which brings them back.
        PreferenceHelper.setAssociatedPlan(context, "");
        assertTrue(Helper.shouldShowAds(context));
        PreferenceHelper.setAssociatedPlan(context, "standard_monthly");
        assertFalse(Helper.shouldShowAds(context));
        PreferenceHelper.setPlanExpired(context, true);
        assertTrue(Helper.shouldShowAds(context));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // %02x on a byte prints its unsigned value as two lower-case digits, so negative bytes do
        // not widen to eight.
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
