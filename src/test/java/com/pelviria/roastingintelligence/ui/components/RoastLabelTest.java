/*
 * Builds a RoastLabel from a model with one profile and a roast whose lot has an id tag. It checks
 * that the label's slots show the lot name, the id tag and the profile name. It then decodes the
 * label's QR code with ZXing to check the roast link. The JavaFX toolkit is started once for the
 * class because the label is a node.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import java.net.URI;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

class RoastLabelTest {

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running in this
     * JVM; catching it lets several test classes share the toolkit.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void fillsSlotsFromRoastAndEncodesRoastLink() throws Exception {
        AppModel model = new AppModel(new Version("5.13.0"));
        model.setUri(URI.create("http://127.0.0.1:8080/"));
        model.setPreferences(new Preferences());
        Data data = new Data();
        // The roast below refers to the profile only by id 7, so the profile name shown on the
        // label is looked up in this map.
        data.setProfiles(Map.of(7L, new Profile(7L, "Espresso")));
        model.setData(data);
        Lot lot = new Lot(42L, "Brazil Santos");
        lot.setIdTag("R-0042");
        Roast roast = new Roast();
        roast.setLot(lot);
        roast.setProfile(7L);

        // RoastLabel.toData turns the model and roast into the label's data; null is passed as its
        // third argument.
        RoastLabel label = new RoastLabel(RoastLabel.toData(model, roast, null), new QrCodeRenderer(300, 300, 0.25), true);

        // default mapping: A = lot name, B.1 = lot id tag, C = profile
        assertEquals("Brazil Santos", ((Label) label.lookup("#slot-A")).getText());
        assertEquals("R-0042", ((Label) label.lookup("#slot-B-1")).getText());
        assertEquals("Espresso", ((Label) label.lookup("#slot-C")).getText());

        // The QR image is copied as ARGB ints row by row, with a scanline stride equal to the
        // width, which is the layout RGBLuminanceSource expects.
        Image image = ((ImageView) label.lookup("#qrCode")).getImage();
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
        String text = new QRCodeReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
                .getText();
        // The link is the model's URI followed by "r/roast/42". The 42 comes from the lot, the
        // only object in this test that has it.
        assertEquals("http://127.0.0.1:8080/r/roast/42", text);
    }
}
