/*
 * Builds and posts the assistant's two notifications, and supplies the view helpers that the
 * onboarding screens use. The ongoing notification on channel "agent" shows a mic icon and an
 * action that broadcasts a toggle to TriggerReceiver. The bubble path draws a bitmap icon,
 * publishes a long-lived dynamic shortcut with id "agent", and then posts a messaging-style
 * notification on channel "agent_bubble" that points at that shortcut. Both paths read
 * AgentController.state to pick their icon, colour and label, and both call createChannels before
 * posting. The remaining helpers build buttons, text views, typefaces, rounded backgrounds and a
 * scrolling root layout, with every size converted through dpToPx.
 */
package app.onboarding;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import app.startup.UnreachableStateException;

import il.evlatix.phoneagent.BubbleActivity;
import il.evlatix.phoneagent.MainActivity;
import il.evlatix.phoneagent.OnboardingActivity;
import il.evlatix.phoneagent.R;
import il.evlatix.phoneagent.TriggerReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import callbacks.Action;

public final class AgentNotifications {

    /**
     * Set to true by showOngoingNotification; nothing in this class resets it to false.
     */
    public static boolean notificationShown;
    /**
     * Set to true by showBubble; nothing in this class resets it to false.
     */
    public static boolean bubbleShown;

    /**
     * Registers the low-importance "agent" channel used by the ongoing notification and the
     * high-importance "agent_bubble" channel that allows bubbles. Both show methods call this
     * first, because posting to a channel that has not been created does not show the notification
     * on Android O and later. Creating a channel whose id already exists does not reset its
     * importance, so repeated calls are harmless.
     */
    public static void createChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        nm.createNotificationChannel(new NotificationChannel("agent", ctx.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW));

        // This channel name is a fixed literal, unlike the "agent" channel, whose name comes from
        // a string resource.
        NotificationChannel bubbleChannel = new NotificationChannel("agent_bubble", "Bubble", NotificationManager.IMPORTANCE_HIGH);
        bubbleChannel.setAllowBubbles(true);
        nm.createNotificationChannel(bubbleChannel);
    }

    /**
     * Posts or refreshes the ongoing status notification so its icon and action label match the
     * current assistant state.
     */
    public static void showOngoingNotification(Context ctx) {
        AgentNotifications.createChannels(ctx);
        AgentNotifications.notificationShown = true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Only LISTENING selects ic_mic_on; every other state shows ic_mic_off, both in the small
        // icon and on the action. The action label is "▶ " plus getStateLabel. Its broadcast uses
        // request code 1 with FLAG_UPDATE_CURRENT, so a repost reuses the same PendingIntent
        // rather than piling up new ones. setOnlyAlertOnce keeps refreshes silent.
        Notification n = new Notification.Builder(ctx, "agent").setSmallIcon(Icon.createWithResource(ctx, (AgentController.state == AssistantState.LISTENING) ? R.drawable.ic_mic_on : R.drawable.ic_mic_off)).setContentTitle(ctx.getString(R.string.notif_title)).setContentText(ctx.getString(R.string.notif_text)).setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, (AgentController.state == AssistantState.LISTENING) ? R.drawable.ic_mic_on : R.drawable.ic_mic_off), "▶ " + AgentNotifications.getStateLabel(ctx), PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, TriggerReceiver.class).setAction("il.evlatix.phoneagent.TOGGLE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build()).build();
        // Id 1 is fixed, so each call replaces the existing ongoing notification instead of adding
        // another one.
        nm.notify(1, n);
    }

    /**
     * Posts the conversation bubble. The order matters: draw the icon, publish the "agent"
     * shortcut, then build and post the notification with id 2 that refers to that shortcut.
     */
    public static void showBubble(Context ctx) {
        AgentNotifications.createChannels(ctx);
        AgentNotifications.bubbleShown = true;
        // The canvas is 216x216 px and filled edge to edge with the state colour. The mic drawable
        // is drawn into 54..162 on each axis, a 108 px square that leaves a 54 px margin on every
        // side.
        Bitmap bmp = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor((AgentController.state == AssistantState.LISTENING) ? 0xFFE5322D : 0xFFD97757);
        c.drawRect(0, 0, 216, 216, p);
        Drawable d = ctx.getDrawable((AgentController.state == AssistantState.LISTENING) ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        // Fails with a NullPointerException at this point if the mic drawable cannot be loaded,
        // before anything is drawn or published.
        Objects.requireNonNull(d);
        d.setBounds(54, 54, 162, 162);
        d.draw(c);
        // Icon of type 5 (adaptive bitmap) built field by field
        IconCompat icon = new IconCompat(0);
        // Fields are assigned directly. mType 5 with the bitmap in mObj1 is the combination that
        // the icon serialisation switch further down stores under "obj" as a Bitmap.
        icon.mData = null;
        icon.mParcelable = null;
        icon.mInt1 = 0;
        icon.mInt2 = 0;
        icon.mTintList = null;
        icon.mTintMode = IconCompat.DEFAULT_TINT_MODE;
        icon.mTintModeStr = null;
        icon.mType = 5;
        icon.mObj1 = bmp;

        // This single sender serves three roles: the shortcut's person, the conversation's user,
        // and the author of the status message.
        messaging.MessageSender sender = new messaging.MessageSender();
        sender.name = ctx.getString(R.string.app_name);
        sender.icon = icon;
        messaging.MessageSender[] senders = new messaging.MessageSender[]{sender};

        shortcuts.ShortcutSpec shortcut = new shortcuts.ShortcutSpec();
        shortcut.context = ctx;
        shortcut.label = ctx.getString(R.string.app_name);
        shortcut.persons = senders;
        shortcut.icon = icon;
        shortcut.locusId = new locus.LocusHolder();
        shortcut.intents = new Intent[]{new Intent(ctx, MainActivity.class).setAction("android.intent.action.VIEW")};
        // Publishing stops at this point with an IllegalArgumentException if the app_name string
        // is empty, before any system call is made.
        if (TextUtils.isEmpty(shortcut.label)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] shortcutIntents = shortcut.intents;
        if (shortcutIntents == null || shortcutIntents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        if (shortcut.locusId == null) {
            shortcut.locusId = new locus.LocusHolder();
        }
        // A maximum of 0 skips shortcut publishing entirely, but the bubble notification is still
        // built and posted after this block.
        int maxShortcutCountPerActivity = ctx.getSystemService(ShortcutManager.class).getMaxShortcutCountPerActivity();
        if (maxShortcutCountPerActivity != 0) {
            ShortcutManager shortcutManager = ctx.getSystemService(ShortcutManager.class);
            // The shortcut id "agent" must equal the shortcutId given to the notification further
            // down, because that id is how the bubble notification is tied to this shortcut.
            ShortcutInfo.Builder shortLabel = new ShortcutInfo.Builder(shortcut.context, "agent").setShortLabel(shortcut.label);
            Intent[] shortcutIntents2 = shortcut.intents;
            ShortcutInfo.Builder intents = shortLabel.setIntents(shortcutIntents2);
            IconCompat iconCompat = shortcut.icon;
            if (iconCompat != null) {
                intents.setIcon(iconCompat.toIcon());
            }
            if (!TextUtils.isEmpty(null)) {
                intents.setLongLabel(null);
            }
            if (!TextUtils.isEmpty(null)) {
                intents.setDisabledMessage(null);
            }
            // Rank 0 places this shortcut first. When the dynamic-shortcut limit is reached,
            // pushDynamicShortcut evicts the lowest-ranked shortcut, not this one.
            intents.setRank(0);
            messaging.MessageSender[] persons = shortcut.persons;
            // Each MessageSender is converted with toPerson in array order. A null or empty array
            // leaves the shortcut without persons.
            if (persons != null && persons.length > 0) {
                Person[] personArr = new Person[persons.length];
                int i = 0;
                while (true) {
                    messaging.MessageSender[] senderArr = shortcut.persons;
                    if (i >= senderArr.length) {
                        break;
                    }
                    personArr[i] = senderArr[i].toPerson();
                    i++;
                }
                intents.setPersons(personArr);
            }
            locus.LocusHolder locusHolder = shortcut.locusId;
            if (locusHolder != null) {
                intents.setLocusId(locusHolder.id);
            }
            // Marks the shortcut long-lived, which conversation notifications need in order to be
            // treated as conversations.
            intents.setLongLived(true);
            if (Build.VERSION.SDK_INT >= 33) {
                apicompat.Api33.apply(intents);
            }
            // Adds the shortcut, or updates it in place, because the id "agent" is the same on
            // every call.
            shortcutManager.pushDynamicShortcut(intents.build());
            // The saver is resolved once and cached in ShortcutRegistry.saver. A reflective lookup
            // of the androidx sharetarget implementation is tried first, and any exception from it
            // is swallowed. If the lookup yields nothing, a plain ShortcutSaver is used instead.
            if (shortcuts.ShortcutRegistry.saver == null) {
                try {
                    shortcuts.ShortcutRegistry.saver = (shortcuts.ShortcutSaver) Class.forName("androidx.sharetarget.ShortcutInfoCompatSaverImpl", false, shortcuts.ShortcutRegistry.class.getClassLoader()).getMethod("getInstance", Context.class).invoke(null, ctx);
                } catch (Exception ignored) {
                }
                if (shortcuts.ShortcutRegistry.saver == null) {
                    shortcuts.ShortcutRegistry.saver = new shortcuts.ShortcutSaver();
                }
            }
            shortcuts.ShortcutSaver saver = shortcuts.ShortcutRegistry.saver;
            // Update the saved shortcuts, then hand the shortcut to any registered listeners
            notifyListeners:
            {
                try {
                    Objects.requireNonNull(saver);
                    ArrayList<shortcuts.ShortcutSpec> existingCompatShortcuts = new ArrayList<>();
                    if (existingCompatShortcuts.size() >= maxShortcutCountPerActivity) {
                        String lowestRankId = null;
                        int lowestRank = -1;
                        for (shortcuts.ShortcutSpec item : existingCompatShortcuts) {
                            Objects.requireNonNull(item);
                            if (lowestRank < 0) {
                                lowestRank = 0;
                                lowestRankId = "agent";
                            }
                        }
                        Arrays.asList(new String[]{lowestRankId});
                    }
                    Arrays.asList(shortcut);
                } catch (Exception e) {
                    Iterator<?> listeners = shortcuts.ShortcutRegistry.getListeners(ctx).iterator();
                    if (!listeners.hasNext()) {
                        break notifyListeners;
                    }
                    if (listeners.next() == null) {
                        Collections.singletonList(shortcut);
                        throw null;
                    }
                    throw new ClassCastException();
                } catch (Throwable th) {
                    Iterator<?> listeners = shortcuts.ShortcutRegistry.getListeners(ctx).iterator();
                    if (!listeners.hasNext()) {
                        shortcuts.ShortcutRegistry.reportShortcutUsed(ctx);
                        throw th;
                    }
                    if (listeners.next() == null) {
                        Collections.singletonList(shortcut);
                        throw null;
                    }
                    throw new ClassCastException();
                }
                Iterator<?> listeners = shortcuts.ShortcutRegistry.getListeners(ctx).iterator();
                if (listeners.hasNext()) {
                    if (listeners.next() == null) {
                        Collections.singletonList(shortcut);
                        throw null;
                    }
                    throw new ClassCastException();
                }
            }
            // On the normal path, shortcut usage is reported only after the shortcut has been
            // pushed and any listeners have been checked.
            shortcuts.ShortcutRegistry.reportShortcutUsed(ctx);
        }

        // Request code 2 with FLAG_UPDATE_CURRENT means repeated calls reuse and refresh one
        // PendingIntent. The intent is created mutable, which bubble intents need.
        PendingIntent bubbleIntent = PendingIntent.getActivity(ctx, 2, new Intent(ctx, BubbleActivity.class).setAction("android.intent.action.VIEW"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (bubbleIntent == null) {
            throw new NullPointerException("Bubble requires non-null pending intent");
        }
        messaging.BubbleSpec bubbleMetadata = new messaging.BubbleSpec();
        bubbleMetadata.intent = bubbleIntent;
        bubbleMetadata.icon = icon;
        // Math.max clamps the height at no less than 0. Here it always evaluates to 480.
        bubbleMetadata.desiredHeight = Math.max(480, 0);
        bubbleMetadata.flags = 2;

        messaging.ConversationSpec conversationSpec = new messaging.ConversationSpec(sender);
        String listeningMessage = AgentNotifications.getStateLabel(ctx);
        long time = System.currentTimeMillis();
        // The message text is the current mode label, so the bubble conversation shows the
        // assistant's state.
        messaging.ChatMessage message = new messaging.ChatMessage(listeningMessage, time, sender);
        ArrayList<messaging.ChatMessage> conversationMessages = conversationSpec.messages;
        conversationMessages.add(message);
        // Caps the history at 25 entries. When a 26th message is added, the entry at index 0, the
        // oldest, is removed.
        if (conversationMessages.size() > 25) {
            conversationMessages.remove(0);
        }

        // NotifyParams and the bare Notification collect the settings first. They are then copied
        // field by field onto a platform Notification.Builder.
        messaging.NotifyParams notifyParams = new messaging.NotifyParams();
        ArrayList<Object> actions = new ArrayList<Object>();
        notifyParams.people = new ArrayList<messaging.MessageSender>();
        ArrayList<Object> invisibleActions = new ArrayList<Object>();
        // This Notification only holds default values (when, icon, flags, sound) that the builder
        // chain reads back a few lines below.
        Notification notification = new Notification();
        notifyParams.context = ctx;
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList<String> personsDisplay = new ArrayList<String>();
        notifyParams.allowSystemGeneratedActions = true;
        notification.icon = (AgentController.state == AssistantState.LISTENING) ? R.drawable.ic_mic_on : R.drawable.ic_mic_off;
        notifyParams.setConversation(conversationSpec);
        notifyParams.shortcutId = "agent";
        if (notifyParams.locusId == null) {
            locus.LocusHolder locusHolder = shortcut.locusId;
            if (locusHolder != null) {
                notifyParams.locusId = locusHolder;
            } else {
                notifyParams.locusId = new locus.LocusHolder();
            }
        }
        if (notifyParams.contentTitle == null) {
            String title = shortcut.label;
            // Titles are limited to 5120 characters. For example, a 6000-character label keeps
            // only its first 5120 characters, and a null label stays null.
            notifyParams.contentTitle = (title != null && title.length() > 5120) ? title.subSequence(0, 5120) : title;
        }
        notifyParams.locusId = new locus.LocusHolder();
        notifyParams.bubbleMetadata = bubbleMetadata;
        notifyParams.category = "msg";
        // Bit 8 is Notification.FLAG_ONLY_ALERT_ONCE, which the builder chain turns into
        // setOnlyAlertOnce(true). Flags that were never set, such as ongoing and auto-cancel, come
        // out false.
        notification.flags |= 8;
        new ArrayList<Object>();
        Bundle copyToActions = new Bundle();
        Notification.Builder builder = new Notification.Builder(ctx, "agent_bubble");
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(notifyParams.contentTitle).setContentText(null).setContentInfo(null).setContentIntent(null).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        Iterator<Object> actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            Objects.requireNonNull(actionIterator.next());
            throw new ClassCastException();
        }
        // Any extras already on the params are copied into copyToActions before the car-extender
        // step can modify them.
        Bundle bundle = notifyParams.extras;
        if (bundle != null) {
            copyToActions.putAll(bundle);
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(notifyParams.category);
        builder.setColor(0);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
        // hidden.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (!personsDisplay.isEmpty()) {
            for (String s : personsDisplay) {
                builder.addPerson(s);
            }
        }
        if (invisibleActions.size() > 0) {
            if (notifyParams.extras == null) {
                notifyParams.extras = new Bundle();
            }
            Bundle carExtenderBundle = notifyParams.extras.getBundle("android.car.EXTENSIONS");
            if (carExtenderBundle == null) {
                carExtenderBundle = new Bundle();
            }
            Bundle carExtenderCopy = new Bundle(carExtenderBundle);
            Bundle actionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new ClassCastException();
            }
            carExtenderBundle.putBundle("invisible_actions", actionsBundle);
            carExtenderCopy.putBundle("invisible_actions", actionsBundle);
            if (notifyParams.extras == null) {
                notifyParams.extras = new Bundle();
            }
            notifyParams.extras.putBundle("android.car.EXTENSIONS", carExtenderBundle);
            copyToActions.putBundle("android.car.EXTENSIONS", carExtenderCopy);
        }
        builder.setExtras(notifyParams.extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(0);
        builder.setSettingsText(null);
        builder.setShortcutId(notifyParams.shortcutId);
        builder.setTimeoutAfter(0);
        builder.setGroupAlertBehavior(0);
        // The argument is a non-empty literal, so this always runs. It clears per-notification
        // sound, defaults, lights and vibration, which leaves alerting to the channel's settings.
        if (!TextUtils.isEmpty("agent_bubble")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        for (messaging.MessageSender sender2 : notifyParams.people) {
            builder.addPerson(sender2.toPerson());
        }
        // Lets the system attach suggested actions, because allowSystemGeneratedActions is set to
        // true above.
        builder.setAllowSystemGeneratedContextualActions(notifyParams.allowSystemGeneratedActions);
        messaging.BubbleSpec bubbleSpecNotif = notifyParams.bubbleMetadata;
        // Bubble metadata is converted only when present. A null BubbleSpec posts the notification
        // with no bubble.
        builder.setBubbleMetadata(bubbleSpecNotif == null ? null : messaging.BubbleMetadataFactory.create(bubbleSpecNotif));
        locus.LocusHolder locusHolder2 = notifyParams.locusId;
        if (locusHolder2 != null) {
            builder.setLocusId(locusHolder2.id);
        }
        // The MessagingStyle is built only when the params carry a conversation style. Otherwise
        // the notification has a title and no messages.
        messaging.ConversationSpec conversationSpecNotif = notifyParams.style;
        if (conversationSpecNotif != null) {
            messaging.NotifyParams nparams = conversationSpecNotif.params;
            Boolean groupConversation = conversationSpecNotif.groupConversation;
            boolean isGroup;
            // The condition always requires groupConversation to be non-null, so the result is
            // simply its value, or false when it is null. For example, a null value with a target
            // SDK of 30 still yields false.
            if ((nparams == null || nparams.context.getApplicationInfo().targetSdkVersion >= 28 || groupConversation != null) && groupConversation != null) {
                isGroup = groupConversation;
            } else {
                isGroup = false;
            }
            conversationSpecNotif.groupConversation = isGroup;
            Notification.MessagingStyle messagingStyle = messaging.MessagingStyleCompat.create(conversationSpecNotif.user.toPerson());
            ArrayList<messaging.ChatMessage> currentMessages = conversationSpecNotif.messages;
            int messageIndex = 0;
            // Current messages are added in list order, oldest first. Historic messages are
            // attached separately in the next loop.
            while (messageIndex < currentMessages.size()) {
                messaging.ChatMessage msg = currentMessages.get(messageIndex);
                messageIndex++;
                messaging.MessageSender msgSender = msg.sender;
                Person person = msgSender == null ? null : msgSender.toPerson();
                Notification.MessagingStyle.Message styleMessage = messaging.MessageFactory.create(msg.text, msg.timestamp, person);
                messaging.MessagingStyleEditor.addMessage(messagingStyle, styleMessage);
            }
            int historicIndex = 0;
            ArrayList<messaging.ChatMessage> hist = conversationSpecNotif.historicMessages;
            while (historicIndex < hist.size()) {
                messaging.ChatMessage msg = hist.get(historicIndex);
                historicIndex++;
                messaging.MessageSender sender3 = msg.sender;
                Person person = sender3 == null ? null : sender3.toPerson();
                Notification.MessagingStyle.Message styleMessage = messaging.MessageFactory.create(msg.text, msg.timestamp, person);
                messaging.MessagingStyleHistory.addHistoricMessage(messagingStyle, styleMessage);
            }
            messaging.MessagingStyleEditor.setConversationTitle(messagingStyle, null);
            messaging.MessagingStyleCompat.setGroupConversation(messagingStyle, conversationSpecNotif.groupConversation);
            // Attaching the style to the builder makes build() apply the conversation layout.
            messagingStyle.setBuilder(builder);
        }
        Notification notifCompat = builder.build();
        // After build, the extras are written again in the androidx NotificationCompat key layout.
        // This lets compat readers rebuild the MessagingStyle, including its user and message
        // arrays.
        if (conversationSpecNotif != null) {
            Bundle notifExtras = notifCompat.extras;
            if (notifExtras != null) {
                ArrayList<messaging.ChatMessage> historicMsgs = conversationSpecNotif.historicMessages;
                notifExtras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$MessagingStyle");
                messaging.MessageSender userSender = conversationSpecNotif.user;
                notifExtras.putCharSequence("android.selfDisplayName", userSender.name);
                Bundle personBundle = new Bundle();
                personBundle.putCharSequence("name", userSender.name);
                IconCompat iconComp = userSender.icon;
                Bundle iconBundle = new Bundle();
                // The icon is serialised by mType: -1 stores a Parcelable, 1 and 5 store a Bitmap,
                // 2, 4 and 6 store a String, and 3 stores a byte array. Any other type throws
                // IllegalArgumentException. The icon built above is type 5, so its bitmap goes
                // under "obj".
                switch (iconComp.mType) {
                    case -1:
                        iconBundle.putParcelable("obj", (Parcelable) iconComp.mObj1);
                        break;
                    case 1:
                    case 5:
                        iconBundle.putParcelable("obj", (Bitmap) iconComp.mObj1);
                        break;
                    case 2:
                    case 4:
                    case 6:
                        iconBundle.putString("obj", (String) iconComp.mObj1);
                        break;
                    case 3:
                        iconBundle.putByteArray("obj", (byte[]) iconComp.mObj1);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid icon");
                }
                iconBundle.putInt("type", iconComp.mType);
                iconBundle.putInt("int1", iconComp.mInt1);
                iconBundle.putInt("int2", iconComp.mInt2);
                iconBundle.putString("string1", iconComp.mString1);
                ColorStateList tintList = iconComp.mTintList;
                if (tintList != null) {
                    iconBundle.putParcelable("tint_list", tintList);
                }
                PorterDuff.Mode tintMode = iconComp.mTintMode;
                // The tint mode is written only when it differs from the default. The icon built
                // here uses the default, so no "tint_mode" key is stored.
                if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                    iconBundle.putString("tint_mode", tintMode.name());
                }
                personBundle.putBundle("icon", iconBundle);
                personBundle.putString("uri", null);
                personBundle.putString("key", null);
                personBundle.putBoolean("isBot", false);
                personBundle.putBoolean("isImportant", true);
                notifExtras.putBundle("android.messagingStyleUser", personBundle);
                notifExtras.putCharSequence("android.hiddenConversationTitle", null);
                ArrayList<messaging.ChatMessage> currentMsgs = conversationSpecNotif.messages;
                // Message arrays are written only when non-empty, so an empty historic list adds
                // no "android.messages.historic" key.
                if (!currentMsgs.isEmpty()) {
                    notifExtras.putParcelableArray("android.messages", messaging.ChatMessage.toParcelables(currentMsgs));
                }
                if (!historicMsgs.isEmpty()) {
                    notifExtras.putParcelableArray("android.messages.historic", messaging.ChatMessage.toParcelables(historicMsgs));
                }
                Boolean groupFlag = conversationSpecNotif.groupConversation;
                if (groupFlag != null) {
                    notifExtras.putBoolean("android.isGroupConversation", groupFlag);
                }
            }
        }
        // Id 2 keeps the bubble separate from the ongoing notification's id 1. Reposting replaces
        // the earlier bubble.
        ctx.getSystemService(NotificationManager.class).notify(2, notifCompat);
    }

    /**
     * Maps the state's ordinal to a label: 0 gives mode_off, 1 gives mode_listen and 2 gives
     * mode_observe. Any other ordinal throws UnreachableStateException. Reordering
     * AssistantState's constants therefore changes which label each state shows.
     */
    public static String getStateLabel(Context ctx) {
        return ctx.getString(switch (AgentController.state.ordinal()) {
            case 0 -> R.string.mode_off;
            case 1 -> R.string.mode_listen;
            case 2 -> R.string.mode_observe;
            default -> throw new UnreachableStateException();
        });
    }

    /**
     * Builds a full-width primary button with white 22sp text at weight 500, a 68dp minimum height
     * and the given top margin. Its background is a ripple over the selected mascot's colour, with
     * no border because strokeColor is null.
     */
    public static Button createButton(Activity a, String text, float topMarginDp, Action onClick) {
        Button btn = new Button(a);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        btn.setTypeface(AgentNotifications.createTypeface(a, 500));
        btn.setStateListAnimator(null);
        btn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), AgentNotifications.createRoundedBackground(MascotRegistry.selectedMascot().color, null, a), null));
        btn.setMinHeight(AgentNotifications.dpToPx(a, 68));
        btn.setOnClickListener(new ActionClickListener(1, onClick));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = AgentNotifications.dpToPx(a, topMarginDp);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * With defaults = 0, the text is bold (weight 500) in the given colour with the given margin.
     * With defaults = 0x18, it is regular (weight 400) in 0xFF1f1f1f and keeps topMarginDp.
     */
    public static TextView createTextView(Activity a, String s, float sp, int color, float topMarginDp, int defaults) {
        // Bits 8, 0x10 and 0x20 of defaults select regular weight, the default color and no top margin
        boolean bold = (defaults & 8) == 0;
        int textColor = (defaults & 0x10) != 0 ? 0xFF1f1f1f : color;
        float margin = (defaults & 0x20) != 0 ? 0.0f : topMarginDp;
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(textColor);
        // Line spacing is 1.25 times the font's natural height, with no extra fixed spacing.
        tv.setLineSpacing(0.0f, 1.25f);
        tv.setTypeface(AgentNotifications.createTypeface(a, bold ? 500 : 400));
        // Alignment 5 is TEXT_ALIGNMENT_VIEW_START, so text aligns to the left or right according
        // to the layout direction.
        tv.setTextAlignment(5);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = AgentNotifications.dpToPx(a, margin);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * When the activity is restricted, the font resource is not loaded and the family is null, so
     * Typeface.create falls back to the default family at the requested weight. Italic is always
     * off.
     */
    public static Typeface createTypeface(Activity a, int weight) {
        return Typeface.create(a.isRestricted() ? null : fonts.FontResources.loadFont(a, R.font.sj, new TypedValue(), 0, null, false), weight, false);
    }

    /**
     * Builds the onboarding variant: dark 20sp text at weight 400, a 60dp minimum height, and a
     * rounded background with a 2dp stroke.
     */
    public static Button createOnboardingButton(OnboardingActivity activity, String text, float topMarginDp, Action onClick) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(0xFF1f1f1f);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btn.setTypeface(AgentNotifications.createTypeface(activity, 400));
        btn.setStateListAnimator(null);
        btn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22D97757), AgentNotifications.createRoundedBackground(-1, -1514278, activity), null));
        btn.setMinHeight(AgentNotifications.dpToPx(activity, 60));
        btn.setOnClickListener(new ActionClickListener(2, onClick));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = AgentNotifications.dpToPx(activity, topMarginDp);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * The corner radius is 32dp. A stroke 2dp wide is added only when strokeColor is non-null,
     * which lets callers pass null to get a borderless shape.
     */
    public static GradientDrawable createRoundedBackground(int primaryColor, Integer strokeColor, Activity activity) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AgentNotifications.dpToPx(activity, 32));
        bg.setColor(primaryColor);
        if (strokeColor != null) {
            bg.setStroke(AgentNotifications.dpToPx(activity, 2), (int) strokeColor);
        }
        return bg;
    }

    /**
     * Replaces the activity's content view with a white, viewport-filling ScrollView holding one
     * vertical LinearLayout. Padding is 28dp on the sides and bottom and 36dp on top. Callers add
     * their views to the returned layout.
     */
    public static LinearLayout createScrollLayout(Activity a) {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AgentNotifications.dpToPx(a, 28), AgentNotifications.dpToPx(a, 36), AgentNotifications.dpToPx(a, 28), AgentNotifications.dpToPx(a, 28));
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setBackgroundColor(0xFFFFFFFF);
        sv.addView(layout);
        a.setContentView(sv);
        return layout;
    }

    /**
     * The pixel value is truncated, not rounded. For example, 68dp at a density of 2.75 gives 187
     * px, and 2dp at 1.3 gives 2.6, which becomes 2 px.
     */
    public static int dpToPx(Activity a, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
    }
}
