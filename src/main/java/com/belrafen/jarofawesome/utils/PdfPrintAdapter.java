/*
 * Sends an existing PDF file to the Android print framework unchanged. printPdf takes a job name
 * from the file name, creates the adapter with A4 media and passes it to PrintManager. The
 * framework then calls onLayout, which reports a document of unknown page count, and onWrite,
 * which copies the file's bytes into the destination descriptor and reports all pages as written.
 * Both callbacks check the cancellation signal before finishing.
 */
package com.belrafen.jarofawesome.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {

    private String filePath;
    private String documentName;

    /**
     * Private, so instances come only from printPdf, which supplies the path and the derived job
     * name.
     */
    private PdfPrintAdapter(String filePath, String documentName) {
        this.filePath = filePath;
        this.documentName = documentName;
    }

    public static void printPdf(Activity activity, String absolutePath){
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        try {
            String jobName = "PDF";
            try {
                // Job name example: "/files/123_Trip.pdf" gives plainPath "123_Trip.pdf" and
                // jobName "Trip.pdf". With no '/' or no '_' the index is -1, plus 1 gives 0, so
                // the whole string is kept; if a substring call throws, the catch leaves "PDF".
                String plainPath = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
                jobName = plainPath.substring(plainPath.indexOf("_") + 1);
            } catch (Exception e) {}
            PdfPrintAdapter pda = new PdfPrintAdapter(absolutePath, jobName);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            // Any failure in setting up the print job is logged under "PrintPDF" and not passed to
            // the caller.
            printManager.print(jobName, pda, builder.build());
        } catch (Exception e) {
            Log.e("PrintPDF", e.getMessage());
        }
    }

    @Override
    public void onLayout(PrintAttributes oldPrintAttrs, PrintAttributes newPrintAttrs, CancellationSignal cancelSignal, LayoutResultCallback layoutResultCallback, Bundle extras) {
        if(cancelSignal.isCanceled()){
            layoutResultCallback.onLayoutCancelled();
        }else{
            // The file is never parsed, so no page count is given; the content type marks it as a
            // document rather than a photo.
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(documentName);
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();

            PrintDocumentInfo info = builder.build();

            // The second argument reports a changed layout only when the new attributes differ
            // from the old ones, so an unchanged set lets the framework keep the earlier output.
            layoutResultCallback.onLayoutFinished(info, !newPrintAttrs.equals(oldPrintAttrs));
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancelSignal, WriteResultCallback writeResultCallback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            File file = new File(filePath);
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte []buffer = new byte[16384];
            int size;
            // read returns -1 at end of file, which ends the loop; a cancel is seen only between
            // 16 KB chunks, so up to one more chunk may be written.
            while((size = input.read(buffer)) >= 0 && !cancelSignal.isCanceled()){
                output.write(buffer, 0, size);
            }
            if (cancelSignal.isCanceled()) {
                writeResultCallback.onWriteCancelled();
            } else {
                // ALL_PAGES is reported whatever ranges were requested, because the whole file is
                // always copied.
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        }catch (Exception e){
            writeResultCallback.onWriteFailed(e.getMessage());
            Log.e("PrintPDF", e.getMessage());
        }finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                Log.e("PrintPDF", e.getMessage());
            }
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                Log.e("PrintPDF", e.getMessage());
            }
        }
    }
}
