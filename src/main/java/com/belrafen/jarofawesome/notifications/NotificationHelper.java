/*
 * Builds and posts the two reminder notifications, each on a background AsyncTask that holds its
 * context weakly. The write reminder, tag "JarofAwesome" and id 900, opens ActivityAddAwe with a
 * fixed text. The note reminder, tag "AwesomeNote" and id 902, picks a random note by the
 * configured filter, chooses a large icon from the note's primary index and opens
 * ActivityRandomAwe for that note. On Android O and later each task creates its channel on first
 * use before posting, and cancelWriteNotification removes the write reminder by the same tag and
 * id.
 */
package com.belrafen.jarofawesome.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.belrafen.jarofawesome.ActivityAddAwe;
import com.belrafen.jarofawesome.ActivityRandomAwe;
import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.ThumbnailState;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryRegistry;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class NotificationHelper {
    /**
     * Tag "JarofAwesome" and id 900 must match the notify call in WriteReminderTask, or the
     * reminder would not be removed.
     */
    public static void cancelWriteNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel("JarofAwesome", 900);
        }
    }

    public static void showWriteReminder(Context context) {
        new WriteReminderTask(context).execute();
    }

    public static void showNotesReminder(Context context) {
        // When AppSettings.isEmptyJar is set, no task starts and nothing is posted.
        if(!AppSettings.isEmptyJar) new NotesReminderTask(context).execute();
    }

    private static class NotesReminderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly; if the context is gone when the background step runs, the task ends without
         * posting.
         */
        private final WeakReference<Context> contextRef;

        NotesReminderTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context != null) {
                NotesDatabase db = NotesDatabase.getInstance(context);
                // The palette and the categories are loaded here only when not yet in memory,
                // before any note is read.
                if(ColorPalette.isUnloaded()) ColorPalette.loadColors(context);
                if(CategoryRegistry.isNotLoaded()) CategoryRegistry.load(db);

                ItemRecord mainNote;
                // Filter 1 uses buildTimeAgoClause with the "oldestDate" preference, which
                // defaults to 99991231. Filter 2 keeps notes with super = 1, and filter 3 uses
                // buildCategoryClause with reminderNotesFilterCatIds. Filter 0 and any other value
                // pick from all notes.
                switch (AppSettings.reminderNotesFilter) {
                    case 1: mainNote = db.getRandomNote(ActivityRandomAwe.buildTimeAgoClause(PreferenceManager.getDefaultSharedPreferences(context).getInt("oldestDate", 99991231))); break;
                    case 2: mainNote = db.getRandomNote("super = 1"); break;
                    case 3: mainNote = db.getRandomNote(ActivityRandomAwe.buildCategoryClause(AppSettings.reminderNotesFilterCatIds)); break;
                    default: mainNote = db.getRandomNote((String) null); break;
                }
                // If the filter matches nothing, the pick is repeated without a filter; if that
                // also returns null, no notification is posted.
                if(mainNote == null) mainNote = db.getRandomNote((String) null); //show any note as failsafe

                if(mainNote != null) {
                    //set the behaviour
                    Intent showAwesome = new Intent(context, ActivityRandomAwe.class);
                    // The action carries the note position and the filter, for example
                    // "awe_id-12-2" for position 12 and filter 2. PendingIntent matching compares
                    // actions, so a different note yields a different PendingIntent under request
                    // code 903.
                    showAwesome.setAction("awe_id-" + mainNote.getPosition() + "-" + AppSettings.reminderNotesFilter);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 903,  showAwesome, PendingIntent.FLAG_UPDATE_CURRENT);

                    //build the content
                    String name = mainNote.getTitle(); //always display the text
                    Bitmap mediaBmp = null;
                    boolean showImage = false;
                    if(mainNote.hasSources()) {
                        // getDimension returns pixels as a float; the cast drops the fraction.
                        int maxThumbSize = (int) context.getResources().getDimension(R.dimen.notif_icon_size);
                        ThumbnailState state;
                        // The large-icon source depends on the primary index. Index 0 thumbnails
                        // the path string, 1 reads a cached thumbnail, and 10 and 11 parse the
                        // path as a Uri. Any index that reaches the last branch gets an icon
                        // bitmap at the dp36 size.
                        if(mainNote.getPrimaryIndex() == 0) {
                            state = BitmapUtils.loadThumbnail(context, mainNote.getFirstPath(), maxThumbSize, false, true, true);
                            mediaBmp = state.getBitmap();
                            // Only index 0 accepts any state other than none; the other thumbnail
                            // branches show the image only when the state is done.
                            showImage = !state.isStateNone();
                        } else if(mainNote.getPrimaryIndex() == 1) {
                            state = BitmapUtils.loadCachedThumbnail(context, mainNote.getFirstPath(), maxThumbSize, true);
                            mediaBmp = state.getBitmap();
                            showImage = state.isStateDone();
                        } else if(AppSettings.onlinePicturesEntitled && (mainNote.getPrimaryIndex() == 3 || mainNote.getFirstPath().endsWith(".gif"))) {
                            try {
                                // submit(...).get() blocks this background thread until Glide
                                // delivers the bitmap or fails. On failure mediaBmp stays null and
                                // showImage false, so the notification has no large icon.
                                mediaBmp = Glide.with(context)
                                        .asBitmap()
                                        .load(mainNote.getFirstPath())
                                        .submit(maxThumbSize, maxThumbSize)
                                        .get();
                                showImage = true;
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if(mainNote.getPrimaryIndex() == 10) {
                            state = BitmapUtils.loadThumbnail(context, Uri.parse(mainNote.getFirstPath()), maxThumbSize, false, true, true);
                            mediaBmp = state.getBitmap();
                            showImage = state.isStateDone();
                        } else if(mainNote.getPrimaryIndex() == 11) {
                            state = BitmapUtils.loadThumbnail(context, Uri.parse(mainNote.getFirstPath()), maxThumbSize, true, true);
                            mediaBmp = state.getBitmap();
                            showImage = state.isStateDone();
                        } else {
                            mediaBmp = BitmapUtils.loadIconBitmap(context, (int) context.getResources().getDimension(R.dimen.dp36), mainNote.getPrimaryIndex());
                            showImage = true;
                        }
                    } else {
                        // A note with no sources but with a payload shows the star drawable; a
                        // note with neither gets no large icon.
                        if (mainNote.hasPayload()) {
                            mediaBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_on);
                            showImage = true;
                        }
                    }

                    // Stays empty below Android O or when there is no NotificationManager; the
                    // builder then keeps the channel id given to its constructor.
                    String notificationChannelId = "";
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        if(notificationManager != null) {
                            // The channel is created only on first use and later runs reuse it, so
                            // changing the name, description or importance here does not touch a
                            // channel that already exists.
                            if(notificationManager.getNotificationChannel("NOTE_REMINDER_CHANNEL") == null) {
                                CharSequence channelName = context.getString(R.string.config_reminder_notes);
                                String channelDescription = context.getString(R.string.config_reminder_notes_description).replace(":", "");
                                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                NotificationChannel channel = new NotificationChannel("NOTE_REMINDER_CHANNEL", channelName, importance);
                                channel.setDescription(channelDescription);
                                notificationManager.createNotificationChannel(channel);
                                notificationChannelId = channel.getId();
                            } else {
                                notificationChannelId = notificationManager.getNotificationChannel("NOTE_REMINDER_CHANNEL").getId();
                            }
                        }
                    }

                    //generate the notification
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTE_REMINDER_CHANNEL")
                            .setColor(mainNote.getCategoryLimit())
                            .setColorized(true)
                            .setSmallIcon(R.drawable.ic_jar_on)
                            .setContentTitle((CharSequence) mainNote.getKey())
                            .setContentText((CharSequence) name);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(name);
                    builder.setStyle(bigTextStyle)
                            .setContentIntent(contentIntent)
                            .setGroup("NOTE_REMINDER_CHANNEL")
                            .setAutoCancel(true);
                    // The icon is set only when a bitmap exists and its load was reported usable,
                    // so for indexes 1, 10 and 11 a bitmap whose state is not done is left out.
                    if (mediaBmp != null && showImage)
                        builder.setLargeIcon(mediaBmp);
                    // Priority 1 is PRIORITY_HIGH, which matters below Android O; from O on, the
                    // channel importance applies instead.
                    builder.setPriority(1);
                    if(!notificationChannelId.isEmpty())
                        builder.setChannelId(notificationChannelId);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // A fixed tag and id mean a new note reminder replaces one still showing
                        // instead of stacking beside it.
                        notificationManager.notify("AwesomeNote", 902, builder.build());
                    }
                }
            }
            return null;
        }
    }

    private static class WriteReminderTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;

        WriteReminderTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context != null) {
                String notificationChannelId = "";

                Intent addIntent = new Intent(context, ActivityAddAwe.class);
                // Request code 901 with a plain intent, kept apart from the note reminder's 903
                // intent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 901, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                String bodyText = context.getString(R.string.notif_add);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if(notificationManager != null) {
                        if(notificationManager.getNotificationChannel("WRITE_REMINDER_CHANNEL") == null) {
                            CharSequence name = context.getString(R.string.config_reminder_write);
                            String description = context.getString(R.string.config_reminder_write_description).replace(":", "");
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel channel = new NotificationChannel("WRITE_REMINDER_CHANNEL", name, importance);
                            channel.setDescription(description);
                            notificationManager.createNotificationChannel(channel);
                            notificationChannelId = channel.getId();
                        } else {
                            notificationChannelId = notificationManager.getNotificationChannel("WRITE_REMINDER_CHANNEL").getId();
                        }
                    }
                }

                // Tinted with the theme accent colour rather than a note's category colour, and
                // given the default priority 0 below.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "WRITE_REMINDER_CHANNEL")
                        .setColor(AppSettings.getThemeColor(context, R.attr.themeColorAccent))
                        .setColorized(true)
                        .setSmallIcon(R.drawable.ic_jar_on)
                        .setContentTitle((CharSequence) context.getString(R.string.notif_title))
                        .setContentText((CharSequence) bodyText);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(bodyText);
                builder.setStyle(bigTextStyle)
                        .setContentIntent(contentIntent)
                        .setGroup("WRITE_REMINDER_CHANNEL")
                        .setAutoCancel(true)
                        .setPriority(0);
                if(!notificationChannelId.isEmpty())
                    builder.setChannelId(notificationChannelId);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Same tag and id that cancelWriteNotification removes; each new reminder
                    // replaces the earlier one.
                    notificationManager.notify("JarofAwesome", 900, builder.build());
                }
            }
            return null;
        }
    }
}
