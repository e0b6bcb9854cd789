/*
 * Robolectric tests, run with the "ar" resource qualifier, that drive the contacts, debts, notes,
 * documents and price book tools end to end through ToolKit. Each test opens a tool as Quick Add
 * would, fills its add dialog and saves it. It then checks both the stored records, through the
 * tools' load methods, and what the screen shows. Expected texts come from AppLanguage.str, so
 * they use the same resources as the app. Intents the app starts are read back from the shadow
 * application rather than handled, and reminders are fired by calling
 * ToolReminderReceiver.onReceive with the scheduled alarm's intent.
 */
package com.io.iousd.tools;

import static com.io.iousd.tools.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.widget.QuickAddHostActivity;
import com.io.iousd.widget.QuickAddPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Contacts, debts, notes, documents and the price book, opened from Quick Add, and the
 * debt and document reminders whose taps open their tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar")
public class ToolListJobsTest {

    /** Quick Add's pick handed to the app (the pop-up's and the host's way in): the tool, its add dialog open. */
    private static <T extends Fragment> T quickAdd(String key, Class<T> type) {
        // The extras are the ones the widget path reads. screen() fails when no tool is open and
        // throws ClassCastException when the key opened a different tool.
        return screen(start("widget_target", "quick_add", "widget_category", key), type);
    }

    private static Intent started() {
        // Each call removes and returns the oldest unread started intent, or null when none is
        // left, so the order of calls must follow the order of starts.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Notification posted(String channel) {
        // The first notification on the channel, in the order the shadow lists them.
        for (Notification n : notifications()) if (channel.equals(n.getChannelId())) return n;
        throw new AssertionError("nothing posted on " + channel);
    }

    private static String str(int res, Object... args) {
        return AppLanguage.str(res, args);
    }

    // ── 50 Contacts ──

    @Test
    public void contactAddedFromQuickAddIsCalledMessagedOnWhatsAppAndFiledUnderItsKinds() {
        Context ctx = app();
        ContactsFragment screen = quickAdd("contact", ContactsFragment.class);
        AlertDialog editor = dialog();
        field(editor, 0).setText("Ali");
        field(editor, 1).setText("12");
        save(editor);
        // "12" is rejected for too few digits. The test then keeps using the same editor, so it
        // relies on the dialog staying open after a failed save.
        assertNotNull("too few digits", field(editor, 1).getError());
        field(editor, 1).setText("03 123 456");
        tap(root(editor), str(R.string.contact_kind_delivery));
        tap(root(editor), str(R.string.pw_favorite));
        save(editor);
        // The new contact is element 0 because the store starts empty in this test.
        Contacts.Item ali = Contacts.load(ctx).get(0);
        assertEquals("delivery", ali.kind);
        assertTrue(ali.favorite);

        screen.getView().findViewById(R.id.fabToolAdd).performClick();
        idle();
        editor = dialog();
        field(editor, 0).setText("Sami");
        field(editor, 1).setText("+961 70 111 222");
        // Choosing a new kind brings up an extra text field. It is index 3 because field() also
        // counts hidden fields.
        tap(root(editor), str(R.string.contact_kind_new));
        field(editor, 3).setText("Plumber");
        save(editor);
        assertEquals(Collections.singletonList("Plumber"), Contacts.customKinds(ctx));
        assertTrue(shows(screen.getView(), "🏷️ Plumber"));

        screen.getView().findViewById(R.id.btnToolHeaderAction).performClick();
        idle();
        // The template's {name} is filled per contact, so Ali's message reads "Hi Ali, are you
        // free?".
        field(dialog(), 0).setText("Hi {name}, are you free?");
        save(dialog());
        // described() returns the first view in tree order with this description, which the
        // assertions expect to belong to Ali.
        described(screen.getView(), str(R.string.contact_action_whatsapp)).performClick();
        Intent wa = started();
        // Worked number: "03 123 456" loses its spaces and leading 0, and 961 is put in front,
        // giving 9613123456. The message is encoded with Uri.encode.
        assertEquals("https://wa.me/9613123456?text=" + Uri.encode("Hi Ali, are you free?"),
                wa.getDataString());
        assertEquals("9613123456", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        described(screen.getView(), str(R.string.contact_action_call)).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer gets the local form with only the spaces removed.
        assertEquals("tel:03123456", dial.getDataString());
    }

    // ── 51 Debts ──

    @Test
    public void debtFromQuickAddTakesPaymentsRemindsOnWhatsAppAndIsSettledAndReopened() {
        Context ctx = app();
        DebtsFragment screen = quickAdd("debt", DebtsFragment.class);
        AlertDialog editor = dialog();
        field(editor, 0).setText("Ali");
        field(editor, 1).setText("03 123 456");
        save(editor);
        // Name and phone are given but the amount is empty, so the error is on field 2.
        assertNotNull("an amount is needed", field(editor, 2).getError());
        field(editor, 2).setText("150");
        tap(root(editor), str(R.string.debt_has_due));
        tap(root(editor), "⏰ ");
        // "⏰ " matches the due-date button that opens the picker. The returned day, two days
        // ahead, must equal the stored dueDate.
        String due = pickDate(screen, 2);
        save(editor);
        Debts.Item ali = Debts.load(ctx).get(0);
        assertEquals(due, ali.dueDate);
        assertTrue(ali.owedToMe());
        assertEquals("reminders the day before and on the day", 2, alarms(ToolReminderReceiver.class).size());

        tapCard(screen, "Ali");
        tap(root(dialog()), str(R.string.debt_action_payment));
        AlertDialog pay = dialog();
        // The payment dialog is prefilled with the whole 150. Paying 50 leaves 150 - 50 = 100.
        assertEquals("150", field(pay, 0).getText().toString());
        field(pay, 0).setText("50");
        save(pay);
        assertEquals(100, Debts.load(ctx).get(0).remaining(), 0);

        tapCard(screen, "Ali");
        tap(root(dialog()), str(R.string.debt_action_remind));
        Intent wa = started();
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/9613123456?text="));
        // The reminder names the remaining amount, $100, not the original 150.
        assertTrue(Uri.decode(wa.getDataString()).contains("$100"));

        screen.getView().findViewById(R.id.fabToolAdd).performClick();
        idle();
        editor = dialog();
        tap(root(editor), str(R.string.debt_direction_i_owe));
        field(editor, 0).setText("Shop");
        // No phone is entered for this debt, and the save still goes through.
        field(editor, 2).setText("900000");
        tap(root(editor), str(R.string.currency_lbp));
        save(editor);
        Debts.Totals totals = Debts.totals(ctx);
        assertEquals(100, totals.toMeUsd, 0.001);
        assertEquals(900000, totals.iOweLbp, 0.001);
        // 900,000 LBP at the saved rate of 90,000 LBP per dollar is 900,000 / 90,000 = 10 dollars.
        assertEquals("at the saved rate of 90,000", 10, totals.iOweUsd, 0.001);
        assertTrue(shows(screen.getView(), str(R.string.debt_subtitle, "$100", "$10")));
        assertTrue(shows(screen.getView(), "900,000 " + str(R.string.currency_lbp)));

        tapCard(screen, "Ali");
        tap(root(dialog()), str(R.string.debt_action_settle));
        assertTrue(Debts.find(ctx, ali.id).isSettled());
        assertTrue("a settled debt reminds no more", alarms(ToolReminderReceiver.class).isEmpty());
        // Settled debts sit in their own section, which the test taps before it looks for Ali's
        // card again.
        tap(screen.getView(), str(R.string.debt_section_settled));
        tapCard(screen, "Ali");
        tap(root(dialog()), str(R.string.debt_action_reopen));
        // Both the stored flag and the computed isSettled() are checked, since either one alone
        // could still say settled.
        assertFalse(Debts.find(ctx, ali.id).settled);
        assertFalse(Debts.find(ctx, ali.id).isSettled());
        // Taking back the settling payment restores 100, not 150, because the earlier payment of
        // 50 stays.
        assertEquals("the settling payment is taken back", 100, Debts.find(ctx, ali.id).remaining(), 0);
        assertEquals("its reminders are set again", 2, alarms(ToolReminderReceiver.class).size());
    }

    @Test
    public void debtReminderFiresBeforeItsDayAndItsTapOpensDebts() {
        Context ctx = app();
        DebtsFragment screen = quickAdd("debt", DebtsFragment.class);
        AlertDialog editor = dialog();
        field(editor, 0).setText("Rami");
        field(editor, 2).setText("75");
        tap(root(editor), str(R.string.debt_has_due));
        tap(root(editor), "⏰ ");
        String due = pickDate(screen, 3);
        save(editor);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(ToolReminderReceiver.class);
        Intent fire = tapIntent(alarms.get(0).operation);
        // putExtra on the copy replaces the scheduled tool_date with an old day. The receiver then
        // posts nothing, while the unchanged intent on the next call does post.
        new ToolReminderReceiver().onReceive(ctx, new Intent(fire).putExtra("tool_date", "01-01-2020"));
        assertTrue("a stale date is ignored", notifications().isEmpty());
        new ToolReminderReceiver().onReceive(ctx, fire);
        Notification n = posted("debt_reminders");
        assertTrue(text(n), text(n).contains("Rami") && text(n).contains("$75"));
        Intent tap = tapIntent(n.contentIntent);
        // The notification's tap intent names the tool. Starting MainActivity with it must open
        // debts showing the due date picked earlier.
        assertEquals("debts", tap.getStringExtra("open_tool"));
        assertTrue(shows(screen(start(tap), DebtsFragment.class).getView(), due));
    }

    // ── 52 Notes ──

    @Test
    public void noteFromQuickAddIsPinnedFoundSharedAndDeleted() {
        Context ctx = app();
        // Four older notes are stored directly. The search must hide them, and they are the four
        // left after the new note is deleted.
        for (int i = 1; i <= 4; i++) {
            Notes.Item n = new Notes.Item();
            n.text = "old note " + i;
            Notes.save(ctx, n);
        }
        NotesFragment screen = quickAdd("note", NotesFragment.class);
        AlertDialog editor = dialog();
        save(editor);
        // Saving an empty editor puts the error on field 1, the body.
        assertNotNull(field(editor, 1).getError());
        field(editor, 0).setText("Groceries");
        field(editor, 1).setText("• milk\n• bread");
        tap(root(editor), str(R.string.note_pin));
        save(editor);
        // sorted() puts pinned notes first, so the new pinned note is element 0 ahead of the four
        // older ones.
        Notes.Item saved = Notes.sorted(ctx).get(0);
        assertEquals("Groceries", saved.title);
        assertTrue("pinned first", saved.pinned);

        // The screen's first text field is its search box. "BREAD" matches "• bread" despite the
        // different case, and idle() lets the filtering run.
        views(screen.getView(), android.widget.EditText.class).get(0).setText("BREAD");
        idle();
        assertTrue(shows(screen.getView(), "Groceries"));
        assertFalse(shows(screen.getView(), "old note 1"));

        View card = find(screen.getView(), "Groceries");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        // A long press starts a chooser, whose EXTRA_INTENT holds the share intent. Its text has a
        // bold title and "•" bullets turned into "- ".
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("📝 *Groceries*"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("- milk\n- bread"));

        tapCard(screen, "Groceries");
        // The neutral button asks to delete, and the positive button of the dialog that follows
        // confirms it.
        button(dialog(), AlertDialog.BUTTON_NEUTRAL);
        save(dialog());
        assertEquals(4, Notes.load(ctx).size());
    }

    // ── 53 Documents ──

    @Test
    public void documentFromTheQuickAddPopupKeepsItsPhotoAndRemindsBeforeExpiry() throws Exception {
        Context ctx = app();
        QuickAddPopupActivity popup = Robolectric.buildActivity(QuickAddPopupActivity.class).setup().get();
        idle();
        tap(root(dialog()), str(R.string.quick_add_document));
        // Picking a document closes the pop-up. The intent it started is used to build the host
        // activity, which holds the tool under the tag "quick_add_screen".
        assertTrue(popup.isFinishing());
        QuickAddHostActivity host = Robolectric.buildActivity(QuickAddHostActivity.class, started()).setup().get();
        idle();
        DocumentsFragment screen = (DocumentsFragment) host.getSupportFragmentManager()
                .findFragmentByTag("quick_add_screen");
        AlertDialog editor = dialog();
        tap(root(editor), Documents.typeName("passport"));
        field(editor, 0).setText("My passport");
        field(editor, 1).setText("Ali");
        field(editor, 2).setText("RL123456");
        tap(root(editor), str(R.string.docs_expiry_date));
        tap(root(editor), "⏳ ");
        String expiry = pickDate(screen, 40);

        // A 40 by 30 PNG is written to the cache to be returned as the gallery pick.
        File picked = new File(ctx.getCacheDir(), "passport.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(root(editor), "➕📷");
        item(dialog(), str(R.string.photo_gallery));
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        // The test answers the gallery request with RESULT_OK and the file's URI, as a picker app
        // would.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        save(editor);

        Documents.Item doc = Documents.load(ctx).get(0);
        assertEquals("passport", doc.type);
        assertEquals(expiry, doc.expiryDate);
        // 30 is not entered by the test, so it is the default number of days before expiry.
        assertEquals(30, doc.remindDays);
        assertEquals(1, doc.photos.size());
        // The picked image is kept as a file under a document_images folder, not left at its cache
        // path.
        assertTrue(new File(doc.photos.get(0)).getParent().endsWith("document_images"));
        assertEquals("30 days, 7 days and the day", 3, alarms(ToolReminderReceiver.class).size());

        new ToolReminderReceiver().onReceive(ctx, tapIntent(alarms(ToolReminderReceiver.class).get(0).operation));
        Notification n = posted("document_reminders");
        assertTrue(text(n), text(n).contains("My passport") && text(n).contains(expiry));
        Intent tap = tapIntent(n.contentIntent);
        assertEquals("documents", tap.getStringExtra("open_tool"));
        DocumentsFragment opened = screen(start(tap), DocumentsFragment.class);
        tapCard(opened, "My passport");
        button(dialog(), AlertDialog.BUTTON_NEUTRAL);
        save(dialog());
        assertTrue(Documents.load(ctx).isEmpty());
        // Deleting the document also removes its stored photo and cancels its three alarms.
        assertFalse("its photo goes with it", new File(doc.photos.get(0)).exists());
        assertTrue(alarms(ToolReminderReceiver.class).isEmpty());
    }

    // ── 54 Price book ──

    @Test
    public void priceBookFromQuickAddKeepsEachPriceAndShowsTheCheapest() {
        Context ctx = app();
        PriceBookFragment screen = quickAdd("price_book", PriceBookFragment.class);
        AlertDialog editor = dialog();
        field(editor, 0).setText("Milk 1L");
        save(editor);
        // A name without a price is rejected, with the error on field 1.
        assertNotNull("a price is needed", field(editor, 1).getError());
        field(editor, 1).setText("2.5");
        field(editor, 2).setText("Spinneys");
        save(editor);

        tapCard(screen, "Milk 1L");
        // The item's dialog confirms into an editor for a new price entry, prefilled with the
        // item's name.
        save(dialog());
        editor = dialog();
        assertEquals("Milk 1L", field(editor, 0).getText().toString());
        field(editor, 1).setText("180000");
        tap(root(editor), str(R.string.currency_lbp));
        field(editor, 2).setText("Carrefour");
        save(editor);

        PriceBook.Item milk = PriceBook.load(ctx).get(0);
        // The second price is added to the same item rather than creating a second one.
        assertEquals(2, milk.entries.size());
        assertEquals(1, PriceBook.load(ctx).size());
        // Worked number: 180,000 LBP at 90,000 per dollar is $2, below 2.5, so the LBP entry is
        // named cheapest.
        assertTrue("180,000 LL is $2 at the saved rate: the cheaper one",
                shows(screen.getView(), str(R.string.price_book_cheapest, "180,000 " + str(R.string.currency_lbp))));
    }
}
