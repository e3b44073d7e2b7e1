/*
 * Robolectric tests drive ActivityAweList's share panel for one timeline memory. Each test clicks
 * a share_as_* button on the tab that openShare selects. It then checks what came out: the send
 * wrapped in the chooser (through sent), the file written to a picker's result uri, or the bytes a
 * captured print adapter writes. Two shadows stand in for the platform. PdfPages draws each page
 * on a bitmap and writes a small PDF with one raw RGB image a page, which pages and firstDrawnRow
 * parse back. Printer keeps the adapter given to PrintManager in a static field, which setUp
 * clears before every test.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Sharing, saving and printing one memory from the timeline (ActivityBaseShare): the share panel of a memory's
 * cell, the files behind the uris it sends, the documents it writes where the picker points, and its PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShareTest.PdfPages.class, ShareTest.Printer.class})
public class ShareTest {
    // The launcher activity started in setUp; the tests use it for the media folder, the
    // application and the package manager.
    Activity jar;
    // The value TimelineTest.write returns for the Beach memory; TimelineTest.attach takes it to
    // add files to that memory.
    int beach;

    @Before
    public void setUp() throws Exception {
        // Runs before the app starts, so each test begins from the state resetAppState sets rather
        // than one an earlier test left.
        AppTestSupport.resetAppState();
        // The field is static and outlives a test, so it is cleared here; otherwise
        // pumpUntil(adapter != null) could end on an earlier test's adapter.
        Printer.adapter = null;
        // as on a device, the public folders lie inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Two memories in all, which is why the permission test expects countNotes(false) to stay
        // at 2; the share assertions on row 0 show that Beach is the first row.
        beach = TimelineTest.write(-1, "Beach", "Sand and sea", "sea", 0, false);
        TimelineTest.write(-2, "Other", "Another day", "x", 0, false);
        // Registers an outside activity for both send actions, so the package manager can resolve
        // the app's single and multiple sends.
        receiverFor(Intent.ACTION_SEND);
        receiverFor(Intent.ACTION_SEND_MULTIPLE);
    }

    // One picture gives ACTION_SEND with the text and a provider uri; two attachments give
    // ACTION_SEND_MULTIPLE, whose extra stream is the memory's text written as a file.
    @Test
    public void aMemorysTextAndAttachmentsAreSharedThroughTheFileProvider() throws Exception {
        File photo = picture("photo.png");
        File notes = new File(TimelineTest.media(jar), "notes.txt");
        Files.write(notes.toPath(), "my notes".getBytes());
        // The second list pairs each path with a number; in this class 0 always goes with the
        // picture and 4 with the plain text file.
        TimelineTest.attach(jar, beach, Collections.singletonList(photo.getPath()), Collections.singletonList(0));
        ActivityAweList list = openShare(0);

        list.findViewById(R.id.share_as_text).performClick();
        Intent send = sent(list);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The tag line joins "General" and the "sea" that setUp wrote for this memory.
        assertEquals(list.getString(R.string.shared_from, "Beach\n\nSand and sea\n#General #sea"), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belrafen.jarofawesome.provider", stream.getAuthority());
        // Reading through the content resolver shows that the provider uri serves the same bytes
        // as the file on disk.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read(list, stream));

        // two attachments go together, with the memory's text as a file
        TimelineTest.attach(jar, beach, Arrays.asList(photo.getPath(), notes.getPath()), Arrays.asList(0, 4));
        list = openShare(0);
        list.findViewById(R.id.share_as_text).performClick();
        send = sent(list);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The error_multiple_send toast is shown even though the multiple send still goes out.
        assertEquals(list.getString(R.string.error_multiple_send), ShadowToast.getTextOfLatestToast());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three streams: the two attachments in the order they were attached, then the memory's
        // text as a file.
        assertEquals(3, streams.size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read(list, streams.get(0)));
        assertEquals("my notes", new String(read(list, streams.get(1))));
        // trim lets the written text file carry surrounding whitespace such as a final newline.
        assertEquals(list.getString(R.string.shared_from, "Beach\n\nSand and sea\n#General #sea"), new String(read(list, streams.get(2))).trim());
    }

    // Shares the first memory's cell as a PNG; the image's width must match the cell view's width
    // on screen.
    @Test
    public void aMemoryIsSharedAsAnImageOfItsCell() throws Exception {
        shadowOf(jar.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityAweList list = openShare(0);
        View cell = list.layoutBinding.cellAwe;

        list.findViewById(R.id.share_as_image).performClick();
        Intent send = sent(list);
        assertEquals("image/*", send.getType());
        assertEquals("General: Beach", send.getStringExtra(Intent.EXTRA_SUBJECT));
        byte[] png = read(list, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(cell.getWidth(), image.getWidth());
        // More than one sampled colour shows that something was drawn, not a single flat fill.
        assertTrue(colours(image) > 1);
    }

    // On the save tab, text and image are written to the uri the document picker returns; a
    // cancelled picker writes nothing.
    @Test
    public void aMemoryIsSavedAsTextOrImageWhereThePickerPoints() throws Exception {
        shadowOf(jar.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityAweList list = openShare(1);

        list.findViewById(R.id.share_as_text).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("text/plain", pick.intent.getType());
        // The suggested name ends with the title; the part before the underscore is not checked.
        assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("_Beach.txt"));
        File text = new File(list.getCacheDir(), "picked.txt");
        // Delivers the picker's result as if the user had chosen this file in the cache folder.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // The save ends with a toast, so pumping until one appears waits for the write to finish.
        AppTestSupport.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Saved text is title, newline, text, with no tag line and no shared_from wrapper, unlike
        // the shared text.
        assertEquals("Beach\nSand and sea", new String(Files.readAllBytes(text.toPath())));

        // the picker cancelled: nothing is written
        list = openShare(1);
        list.findViewById(R.id.share_as_image).performClick();
        pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("image/png", pick.intent.getType());
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.pump();
        File image = new File(list.getCacheDir(), "picked.png");
        assertFalse(image.exists());

        // The same activity is used after the cancel, so a second click must start the picker
        // again.
        list.findViewById(R.id.share_as_image).performClick();
        pick = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppTestSupport.pumpUntil(image::exists);
        // The file can exist once it is opened, before the PNG is fully written, so one more pump
        // lets the write complete before decoding.
        AppTestSupport.pump();
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        assertEquals(list.layoutBinding.cellAwe.getWidth(), saved.getWidth());
    }

    // Without the p_ja_print_pdf purchase a DialogPremium shows and no picker starts; after
    // buying, save, share and print all give the same bytes.
    @Test
    public void thePdfIsPremiumThenSavedSharedPrintedAndItsMarginSet() throws Exception {
        shadowOf(jar.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityAweList list = openShare(1);
        list.findViewById(R.id.share_as_pdf).performClick();
        assertTrue(TimelineTest.dialog(list, "DialogPremium").isShowing());
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        AppTestSupport.buy("p_ja_print_pdf", R.id.premium_pdf);

        list = openShare(1);
        list.findViewById(R.id.share_as_pdf).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("application/pdf", pick.intent.getType());
        File pdf = new File(list.getCacheDir(), "picked.pdf");
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        AppTestSupport.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        byte[] saved = Files.readAllBytes(pdf.toPath());
        // One page, counted by pages, which is enough for this short memory.
        assertEquals(1, pages(saved));
        int top = firstDrawnRow(saved);
        assertTrue(top >= 295 && top < 472); // below the default 2.5 cm margin, at 118 px a cm, above 4 cm

        list = openShare(0);
        list.findViewById(R.id.share_as_pdf).performClick();
        Intent send = sent(list);
        assertEquals("application/pdf", send.getType());
        // Equal bytes show that the share tab builds the same document as the save tab.
        assertArrayEquals(saved, read(list, send.getParcelableExtra(Intent.EXTRA_STREAM)));

        list = openShare(2);
        list.findViewById(R.id.share_as_pdf).performClick();
        // The print request arrives after pumping; Printer holds the adapter once
        // PrintManager.print is called.
        AppTestSupport.pumpUntil(() -> Printer.adapter != null);
        File printed = new File(list.getCacheDir(), "printed.pdf");
        // Calls onWrite directly, acting as the printing system would.
        print(Printer.adapter, printed);
        assertArrayEquals(saved, Files.readAllBytes(printed.toPath()));

        // the PDF options: a margin out of range is refused, a good one moves the text down
        list = openShare(2);
        // On the print tab, share_as_image opens the PDF options dialog rather than sending
        // anything.
        list.findViewById(R.id.share_as_image).performClick();
        android.app.Dialog options = TimelineTest.dialog(list, "DialogConfigPDF");
        // Each of the three inputs must have a non-empty label just before it in its parent
        // layout.
        for (int field : new int[]{R.id.edit_margin, R.id.edit_text_reduction, R.id.edit_img_reduction}) {
            View edit = options.findViewById(field);
            ViewGroup form = (ViewGroup) edit.getParent();
            assertTrue(((TextView) form.getChildAt(form.indexOfChild(edit) - 1)).getText().length() > 0);
        }
        ((EditText) options.findViewById(R.id.edit_margin)).setText("9");
        options.findViewById(R.id.dialog_button_positive).performClick();
        assertTrue(options.isShowing());
        ((EditText) options.findViewById(R.id.edit_margin)).setText("4");
        options.findViewById(R.id.dialog_button_positive).performClick();
        assertFalse(options.isShowing());
        // The new margin stays after the dialog closes, so a later save on tab 1 uses it.
        list = openShare(1);
        list.findViewById(R.id.share_as_pdf).performClick();
        pick = shadowOf(list).getNextStartedActivityForResult();
        pdf = new File(list.getCacheDir(), "margin.pdf");
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        AppTestSupport.pumpUntil(pdf::exists);
        AppTestSupport.pump();
        top = firstDrawnRow(Files.readAllBytes(pdf.toPath()));
        // With a 4 cm margin the first drawn row must fall between 4 × 118 = 472 and 5.5 × 118 =
        // 649.
        assertTrue(top >= 472 && top < 649);
    }

    // A plain text attachment with no picture still gives a one-page PDF, and the toast names the
    // path it was saved to.
    @Test
    public void aFileWithoutAPictureIsPrintedAsItsIconAndName() throws Exception {
        shadowOf(jar.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppTestSupport.buy("p_ja_print_pdf", R.id.premium_pdf);
        File notes = new File(TimelineTest.media(jar), "notes.txt");
        Files.write(notes.toPath(), "my notes".getBytes());
        TimelineTest.attach(jar, beach, Collections.singletonList(notes.getPath()), Collections.singletonList(4));
        ActivityAweList list = openShare(1);
        list.findViewById(R.id.share_as_pdf).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        File pdf = new File(list.getCacheDir(), "file.pdf");
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        AppTestSupport.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(list.getString(R.string.msg_save_ok, pdf.getPath()), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pages(Files.readAllBytes(pdf.toPath())));
    }

    // Storage permission is not granted here; with the rationale flag set, an explanation dialog
    // comes first, and accepting it requests the permission.
    @Test
    public void theStorageExplanationsContinueAsksForThePermissionAndDeletesNothing() throws Exception {
        ActivityAweList list = openShare(0);
        shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        list.findViewById(R.id.share_as_image).performClick();
        TimelineTest.apply(TimelineTest.dialog(list, "DialogConfirm"));

        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Both memories are still there after the explanation was accepted.
        assertEquals(2, NotesDatabase.getInstance(list).countNotes(false));
        // granted, the share goes on
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; handing the result back lets the pending image
        // share go on.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals("image/*", sent(list).getType());
    }

    /** Opens the timeline, the first memory's actions and its share panel on a tab (0 share, 1 save, 2 print). */
    ActivityAweList openShare(int tab) {
        // A fresh list activity each time, so every call starts from the timeline with no panel
        // open.
        ActivityAweList list = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class));
        View cell = TimelineTest.row(list, 0);
        // The first click opens the cell's actions, and the second opens the share panel that the
        // next line checks.
        cell.findViewById(R.id.cell_awe).performClick();
        cell.findViewById(R.id.cell_awe_button_share).performClick();
        assertEquals(View.VISIBLE, list.shareSaveView.getVisibility());
        // The tab index picks one of the three tab ids.
        list.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3}[tab]).performClick();
        // forget the screens started so far
        while (shadowOf(list).getNextStartedActivityForResult() != null) ;
        return list;
    }

    /** The intent the app sent to another app, out of the share chooser. */
    static Intent sent(Activity from) {
        // A one-slot array because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Each poll takes one started activity, so anything started before the chooser is consumed
        // and dropped.
        AppTestSupport.pumpUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(next[0].getAction()));
        // The chooser wraps the real send in EXTRA_INTENT.
        return next[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void receiverFor(String action) {
        ComponentName receiver = new ComponentName("other.app", "other.app.Receiver");
        shadowOf(jar.getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only match filters that include the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A wildcard type lets the filter match text, image and PDF sends alike.
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception cannot occur for this type, so it is turned into a test
            // failure.
            throw new AssertionError(e);
        }
        shadowOf(jar.getPackageManager()).addIntentFilterForActivity(receiver, filter);
    }

    File picture(String name) throws Exception {
        File f = new File(TimelineTest.media(jar), name);
        // A 40 × 30 bitmap of one colour, saved as PNG in the app's media folder so it can be
        // attached.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static byte[] read(Activity context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static int colours(Bitmap bitmap) {
        // Samples every second pixel on both axes and counts distinct ARGB values; a 4 × 4 bitmap
        // is sampled at (0,0), (2,0), (0,2) and (2,2).
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2) seen.add(bitmap.getPixel(x, y));
        return seen.size();
    }

    /** Lets the printing system write the adapter's document into a file. */
    static void print(PrintDocumentAdapter adapter, File into) throws Exception {
        // The descriptor is closed when onWrite returns, so the file holds only what onWrite has
        // written by then; the empty callback ignores the result.
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(into, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            });
        }
    }

    static int pages(byte[] pdf) {
        // ISO-8859-1 maps every byte to one char, so the binary image data survives the conversion
        // to a String.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // The trailing space matches "/Type /Page " but not "/Type /Pages"; with limit -1 a
        // document with one page splits into 2 pieces, giving 1.
        return text.split("/Type /Page ", -1).length - 1;
    }

    /** The first row of the PDF's first page image that holds anything but the page colour. */
    static int firstDrawnRow(byte[] pdf) throws Exception {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // The lazy pattern takes the width from the first image dictionary, which belongs to the
        // first page.
        int width = Integer.parseInt(text.replaceAll("(?s).*?/Subtype /Image /Width (\\d+).*", "$1"));
        // 7 is the length of "stream\n"; searching from the image dictionary finds that image's
        // own data, not an earlier stream.
        int start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
        byte[] rgb;
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(pdf, start, pdf.length - start))) {
            rgb = in.readAllBytes();
        }
        // The first pixel's three bytes stand for the page colour; the first byte that differs
        // gives the row, so with width 100, byte 30300 is pixel 10100, row 101.
        for (int i = 3; i < rgb.length; i++)
            if (rgb[i] != rgb[i % 3]) return i / 3 / width;
        // -1 when the whole page is one colour.
        return -1;
    }

    /**
     * Plays the platform's PDF writer, which has no Robolectric shadow: every page is drawn on a bitmap, and
     * the document is written as a plain PDF with one image a page.
     */
    @Implements(PdfDocument.class)
    public static class PdfPages {
        /**
         * Robolectric makes one shadow per PdfDocument, so this list holds the pages of one
         * document in the order they were started.
         */
        final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // The page's size in points becomes the bitmap's size in pixels.
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            pages.add(page);
            // Page has no public constructor, so reflection builds one whose canvas draws into the
            // bitmap the app then paints on.
            Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            make.setAccessible(true);
            return make.newInstance(new Canvas(page), info);
        }

        /**
         * Nothing to do: the drawing is already on the page's bitmap.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws Exception {
            List<byte[]> objects = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
            objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
            for (int i = 0; i < pages.size(); i++) {
                Bitmap page = pages.get(i);
                int w = page.getWidth(), h = page.getHeight(), n = 3 + 3 * i;
                objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                        + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>"));
                // The content stream scales the unit image to w × h at the origin and paints it.
                objects.add(stream("", ascii("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q")));
                int[] pixels = new int[w * h];
                page.getPixels(pixels, 0, w, 0, 0, w, h);
                byte[] rgb = new byte[pixels.length * 3];
                for (int p = 0; p < pixels.length; p++) {
                    // Keeps red, green and blue and drops alpha, one byte each, row by row as the
                    // image entry expects.
                    rgb[3 * p] = (byte) (pixels[p] >> 16);
                    rgb[3 * p + 1] = (byte) (pixels[p] >> 8);
                    rgb[3 * p + 2] = (byte) pixels[p];
                }
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
                    z.write(rgb);
                }
                objects.add(stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", packed.toByteArray()));
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(ascii("%PDF-1.4\n"));
            // Entry 0 is the required free entry, so the count and /Size are one more than the
            // number of objects.
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                // Each entry records the byte offset before its object is written; the 10-digit
                // offset, generation and trailing space-newline make a 20-byte entry.
                xref.append(String.format("%010d 00000 n \n", file.size()));
                file.write(ascii((i + 1) + " 0 obj\n"));
                file.write(objects.get(i));
                file.write(ascii("\nendobj\n"));
            }
            // startxref gives the byte offset of the xref table, taken before it is written.
            int start = file.size();
            file.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
            out.write(file.toByteArray());
        }

        static byte[] ascii(String text) {
            // One byte per char, matching how pages and firstDrawnRow read the file back.
            return text.getBytes(StandardCharsets.ISO_8859_1);
        }

        static byte[] stream(String dictionary, byte[] data) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The caller's dictionary must end in a space or be empty, because /Length follows it
            // directly; the length is the byte count of the data.
            out.write(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
            out.write(data);
            out.write(ascii("\nendstream"));
            return out.toByteArray();
        }
    }

    /** The printing system: keeps the document adapter the app hands it. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so the test can reach it without the PrintManager instance; setUp sets it to null
         * before each test.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }
}
