/*
 * Robolectric tests with native graphics covering three things: FileUtils copy progress, Converter
 * date parsing and formatting, and BitmapLoader scaling in fill-keep-scale mode.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagnosticsTest
{
    @Test
    public void aListenerReportsEveryBatchAlsoAfterAFailedCopy() throws Exception
    {
        File dir = Files.createTempDirectory("files").toFile();
        File source = new File(dir, "a.bin");
        Files.write(source.toPath(), new byte[3000]);
        List<Long> reports = new ArrayList<>();
        FileUtils.ProgressListener listener = new FileUtils.ProgressListener()
        {
            @Override public void onStart() {}
            @Override public void onProgress(long progress, int itemCount) { reports.add(progress); }
            @Override public void onUpdate(long progress, int itemCount) {}
        };

        // One listener is shared by all three copies, so the reported progress builds up across
        // calls.
        assertTrue(FileUtils.copyFile(source.getPath(), dir + "/b.bin", listener));
        assertFalse(FileUtils.copyFile(dir + "/missing.bin", dir + "/c.bin", listener));
        assertTrue(FileUtils.copyFile(source.getPath(), dir + "/d.bin", listener));

        assertEquals(3000, new File(dir, "d.bin").length());
        // The first copy reports 3000. The failed copy adds no bytes but still reports 3000. The
        // last copy reaches 6000.
        assertEquals(List.of(3000L, 3000L, 6000L), reports);
    }

    @Test
    public void aMalformedDateGivesZeroLikeAMissingOne()
    {
        // The compact digit string parses and formats back to 2026-12-01 10:15:30. A non-digit
        // field and a truncated string both give 0.
        long time = Converter.parseDateTime("20261201101530", 33536547);
        assertEquals("2026-12-01 10:15:30", Converter.formatDateCode(time, 33536546));
        assertEquals(0, Converter.parseDateTime("2026-12-xx 10:15:30", 33536546));
        assertEquals(0, Converter.parseDateTime("2026-12", 33536544));
    }

    @Test
    public void fillKeepScaleCropsWithinTheScaledPicture()
    {
        // 3 x 27 scaled by 7 / 3 comes out 7 x 62, one row short of the 7 x 63 asked for.
        Bitmap scaled = BitmapLoader.scaleBitmap(Bitmap.createBitmap(3, 27, Bitmap.Config.ARGB_8888), 7, 63,
                BitmapLoader.SCALE_MODE_FILL_KEEP_SCALE);

        assertEquals(7, scaled.getWidth());
        assertEquals(62, scaled.getHeight());
    }
}
