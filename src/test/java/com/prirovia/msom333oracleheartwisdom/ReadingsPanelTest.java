/*
 * Tests the panel for the reading type, its info dialogs, saved readings and sharing. Native
 * graphics give real pixels, so the shared image can be compared by colour. The helpers build on
 * AppHost's clicks. press taps a dialog button and then idles. save runs the panel's full save
 * sequence. row reads a view from a saved reading's row. Most tests start as a subscriber, so the
 * panel's actions are not gated. The long idles let the panel animation (800 ms) and a reading's
 * playback (3000 to 4000 ms) finish before the next tap.
 */
package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The reading type, the info dialogs, saved readings and sharing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingsPanelTest extends AppHost {

    static void press(AlertDialog dialog, int button) {
        // The idle lets the button's handler, and any fragment or panel change it starts, run
        // before the next check.
        dialog.getButton(button).performClick();
        idle(50);
    }

    static int resourceOf(int imageViewId) {
        // This works only for a drawable created from a resource id; the shadow reports which
        // resource that was.
        return shadowOf(((ImageView) view(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the panel, saves the current reading under name, closes the panel. */
    static void save(String name) {
        // The order matters: open the panel, tap Save, fill the dialog's name field, confirm, then
        // close the panel, idling 800 ms after each panel move.
        click(R.id.loadSaveButton);
        click(R.id.saveButton);
        ((EditText) dialog().findViewById(R.id.name)).setText(name);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(800);
        click(R.id.loadSaveButton);
        idle(800);
    }

    static View row(MainScreenFragment main, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that has no bound view, so the
        // panel must be open and laid out first.
        return main.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void theReadingTypeSetsANewReadingOfThatSizeAndEachInfoButtonExplains() {
        subscriber();
        click(R.id.loadSaveButton);
        // Picks a two-message reading. The panel's 800 ms animation must end before the stack
        // views are checked.
        click(R.id.doubleReadingButton);
        idle(800);
        assertEquals(2, UserDefaults.INSTANCE.getNumReadingSelection());
        assertEquals(View.VISIBLE, view(R.id.messageStackView2).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.messageStackView3).getVisibility());
        assertEquals(R.drawable.status_2msg, resourceOf(R.id.indicatorImage));
        click(R.id.playPauseButton);
        // 4000 ms lets the new reading play out, so its category and titles are filled.
        idle(4000);
        assertEquals("Heart Wisdom", ((TextView) view(R.id.categoryText)).getText().toString());
        assertTrue(((TextView) view(R.id.titleText12)).getText().length() > 0);

        // The three arrays are read with the same index, so their order must match button for
        // button.
        int[] buttons = {R.id.singleInfoButton, R.id.doubleInfoButton, R.id.tripleInfoButton, R.id.loadInfoButton};
        String[] titles = {AppConstants.kMessageTypeInfo1Title, AppConstants.kMessageTypeInfo2Title, AppConstants.kMessageTypeInfo3Title, AppConstants.kMessageSaveLoadInfoTitle};
        String[] texts = {AppConstants.kMessageTypeInfo1, AppConstants.kMessageTypeInfo2, AppConstants.kMessageTypeInfo3, AppConstants.kMessageSaveLoadInfo};
        for (int i = 0; i < 4; i++) {
            click(buttons[i]);
            assertEquals(titles[i], shadowOf(dialog()).getTitle().toString());
            assertEquals(texts[i], shadowOf(dialog()).getMessage().toString());
        }
    }

    @Test
    public void savedReadingsAreListedLoadedDeletedAndKept() throws Exception {
        MainScreenFragment main = subscriber();
        click(R.id.playPauseButton);
        idle(4000);
        // The reading's daily data, captured now, is what the Morning save must hold and what
        // loading it must restore.
        String morning = UserDefaults.INSTANCE.getDailyDataS();
        save("Morning");
        // a one-message reading, saved as well
        click(R.id.loadSaveButton);
        click(R.id.singleReadingButton);
        idle(800);
        click(R.id.playPauseButton);
        idle(3000);
        // The name holds the same "|" that separates a saved entry's fields; the test checks it
        // through the name shown in the list.
        save("Evening|Dusk");

        ArrayList<String> saved = UserDefaults.INSTANCE.getSavedReadings();
        assertEquals(2, saved.size());
        // split takes a regex, so the pipe is escaped. Saved entries are listed newest first, so
        // index 1 is Morning: name, size "3", the information shown in its row, and its daily
        // data.
        String[] fields = saved.get(1).split("\\|");
        assertEquals("Morning", fields[0]);
        assertEquals("3", fields[1]);
        assertEquals(morning, fields[3]);
        click(R.id.loadSaveButton);
        // Row 0 shows the newest save, with its "|" kept in the name.
        assertEquals("Evening|Dusk", ((TextView) row(main, 0, R.id.name)).getText().toString());
        assertEquals(fields[2], ((TextView) row(main, 1, R.id.information)).getText().toString());
        // Morning was a three-message reading, so its slot shows the three-heart image.
        assertEquals(R.drawable.saveslot_heart3, shadowOf(((ImageView) row(main, 1, R.id.indicatorImage)).getDrawable()).getCreatedFromResId());

        // Load with no row selected does nothing
        click(R.id.loadButton);
        // With no row selected, Load leaves the panel open.
        assertTrue(main.loadSaveViewState);
        main.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, main.savedSelection);
        click(R.id.loadButton);
        idle(800);
        assertEquals(morning, UserDefaults.INSTANCE.getDailyDataS());
        assertEquals(3, UserDefaults.INSTANCE.getNumReadingSelection());
        // The loaded reading's name and its information text are both placed in the prompt.
        assertEquals("Your Reading\nMorning from\n" + fields[2] + "\nis available\n\nPress Play", ((TextView) view(R.id.newMessagesText)).getText().toString());
        click(R.id.playPauseButton);
        idle(4000);
        // Playing after a load keeps the loaded reading rather than drawing a new one.
        assertEquals(morning, UserDefaults.INSTANCE.getDailyDataS());

        click(R.id.loadSaveButton);
        row(main, 0, R.id.deleteImage).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming with the positive button keeps both entries; the negative button is the one
        // that deletes (next lines).
        assertEquals(2, UserDefaults.INSTANCE.getSavedReadings().size());
        row(main, 0, R.id.deleteImage).performClick();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, UserDefaults.INSTANCE.getSavedReadings().size());
        assertTrue(UserDefaults.INSTANCE.getSavedReadings().get(0).startsWith("Morning|"));

        // Globals are emptied as in a new process, but the saved readings are stored through
        // UserDefaults, so they must still be listed after the relaunch.
        newProcess();
        MainScreenFragment relaunched = mainScreen();
        idle(100);
        assertEquals("Morning", ((TextView) row(relaunched, 0, R.id.name)).getText().toString());
    }

    @Test
    public void aFreeUserIsOfferedTheSubscriptionInsteadOfThePanelsActions() {
        MainScreenFragment main = mainScreen();
        // The gate shows once the greeting clip has ended; it is closed through its "Close"
        // button.
        idle(CLIP_MS + 100);
        withText(main.subscriptionGate_yearly, "Close").performClick();
        click(R.id.loadSaveButton);
        // Each action, the three sizes as well as Save and Load, answers a free user with the same
        // dialog, dismissed with its positive button.
        for (int button : new int[]{R.id.singleReadingButton, R.id.doubleReadingButton, R.id.tripleReadingButton, R.id.saveButton, R.id.loadButton}) {
            click(button);
            assertEquals("Subscription Required", shadowOf(dialog()).getTitle().toString());
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        // None of those taps took effect: the size stays 3, and nothing has been saved.
        assertEquals(3, UserDefaults.INSTANCE.getNumReadingSelection());
        assertNull(UserDefaults.INSTANCE.getSavedReadings());
        click(R.id.saveButton);
        // The negative button of the same dialog opens the subscription gate.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        idle(100);
        assertTrue(main.subscriptionGate instanceof SubscriptionGate);
    }

    @Test
    public void shareOffersTheReadingsImageThroughTheFileProvider() throws Exception {
        subscriber();
        click(R.id.shareButton);
        // The image is written to files/images/image.png; 1100 ms lets that finish and the chooser
        // start.
        idle(1100);
        File image = new File(app.getFilesDir(), "images/image.png");
        Bitmap empty = BitmapFactory.decodeFile(image.getPath());
        // no reading yet: the plain "no messages" image
        assertColor(BitmapFactory.decodeStream(app.getAssets().open("images/share/instagram_nomessages.png")).getPixel(540, 600), empty.getPixel(540, 600));

        click(R.id.playPauseButton);
        idle(4000);
        // A further 800 ms after playback lets the reading settle before the share.
        idle(800);
        click(R.id.shareButton);
        idle(1100);
        Bitmap shared = BitmapFactory.decodeFile(image.getPath());
        assertEquals(1080, shared.getWidth());
        // Once a reading exists, the image drawn at the centre differs from the empty one.
        assertNotEquals(empty.getPixel(540, 600), shared.getPixel(540, 600));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started earlier, so started intents are skipped until the
        // chooser comes up.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()))
            chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the FileProvider authority, mapped onto the same
        // images/image.png.
        assertEquals("content://com.prirovia.msom333oracleheartwisdom.fileprovider/images/image.png", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver must give as many bytes as the file on disk.
            assertEquals(Files.readAllBytes(image.toPath()).length, in.readAllBytes().length);
        }
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("333 Oracle"));
    }

    /** The same colour within JPEG's error. */
    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared. For example,
        // expected 0xFF8040 against actual 0xFF8847 passes: red is equal, green differs by 8 and
        // blue by 7.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 8);
    }
}
