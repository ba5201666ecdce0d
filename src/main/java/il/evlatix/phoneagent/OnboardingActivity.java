/*
 * Drives a multi-screen setup flow inside one activity. The current OnboardingStep selects what
 * renderStep builds, and the button, text-watcher and task objects from app.onboarding are given
 * this activity. advanceStep walks forward through OnboardingStep.STEPS, skipping steps whose
 * permission or setting is already in place, and stops on the first step that still needs the user
 * or on READY. The step, login mode, phone, plan name and resumeState survive recreation through
 * onSaveInstanceState and onCreate. When the user leaves for a system settings screen, pendingStep
 * records which grant to check, and onResume then advances, reopens settings or redraws the same
 * step.
 */
package il.evlatix.phoneagent;

import app.startup.UnreachableStateException;

import app.onboarding.MascotRegistry;
import app.onboarding.AgentNotifications;
import app.onboarding.OnboardingStepAction;
import app.onboarding.ConsentStepAction;
import app.onboarding.KeySubmitAction;
import app.onboarding.PhoneSubmitAction;
import app.onboarding.VerifyResultTask;
import app.onboarding.ClickAction;
import app.onboarding.InstallClaimTask;
import app.onboarding.OnboardingStep;
import app.onboarding.SmsCodeWatcher;
import app.onboarding.CodeFormatWatcher;
import app.onboarding.AgentUtils;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Ref;
import refs.Flag;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import strings.Format;


import java.util.Iterator;
import java.util.List;

public final class OnboardingActivity extends Activity {
    public static final int ZERO = 0;
    /**
     * Starts on WELCOME. onCreate replaces it first from the intent's "step" extra and then from
     * saved state, in that order.
     */
    public OnboardingStep step = OnboardingStep.WELCOME;
    /**
     * True when the activity was opened with a "step" extra and without "resume" set. In that case
     * the progress counter is hidden and advanceStep finishes the activity instead of moving on,
     * so only that one step is shown.
     */
    public boolean freshStart;
    /**
     * Selects which screen the login step draws. "key", "code", "found" and "phone" each have
     * their own screen; "lookup" or any other value shows a waiting message and starts
     * InstallClaimTask.
     */
    public String loginMode = "lookup";
    /**
     * Inserted into the text of the "found" screen; it is restored from saved state, or set to ""
     * when absent.
     */
    public String planName = "";
    /**
     * Shown formatted on the "code" screen and used to prefill the "phone" screen.
     */
    public String loginPhone = "";
    /**
     * Counts round trips to the accessibility settings. At 0 the restricted screen shows the
     * unlock text; onResume reopens settings only while it is 1 or 2 and then sets it to 3, after
     * which no further automatic reopen happens.
     */
    public int resumeState = 0;
    /**
     * Non-null only while the user is away at a settings screen. onResume reads it once, clears it
     * and checks the matching grant: the accessibility service for ordinal 3, package installs for
     * ordinal 4.
     */
    public OnboardingStep pendingStep;

    /**
     * Builds the styled, centered, left-to-right entry box used for the SMS code and the phone
     * number. inputType goes straight to setInputType, for example 2 (number) for the code and 3
     * (phone) for the phone.
     */
    public static EditText createInputField(OnboardingActivity activity, String hint, int inputType) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        // Unit 2 is scaled pixels, so the text size follows the user's font scale.
        input.setTextSize(2, 30.0f);
        input.setInputType(inputType);
        input.setTypeface(AgentNotifications.createTypeface(activity, 500));
        input.setGravity(Gravity.CENTER);
        input.setLetterSpacing(0.06f);
        // Direction 3 forces left-to-right text, so digits read in order even when the UI language
        // is right-to-left.
        input.setTextDirection(3);
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setPadding(AgentNotifications.dpToPx(activity, 12.0f), AgentNotifications.dpToPx(activity, 18.0f), AgentNotifications.dpToPx(activity, 12.0f), AgentNotifications.dpToPx(activity, 18.0f));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AgentNotifications.dpToPx(activity, 16.0f));
        bg.setColor(-329227);
        bg.setStroke(AgentNotifications.dpToPx(activity, 2.0f), -1514278);
        input.setBackground(bg);
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = AgentNotifications.dpToPx(activity, 24.0f);
        input.setLayoutParams(layoutParams);
        return input;
    }

    /**
     * Submits the code only once it has exactly six characters. The code screen gives the same
     * Flag to its watcher and its button, so once one of them has submitted, any later call
     * returns early.
     */
    public static final void checkCodeIfComplete(EditText codeInput, Flag submitted, TextView status, OnboardingActivity activity) {
        String code = codeInput.getText().toString();
        if (submitted.value || code.length() != 6) {
            return;
        }
        // Set before the thread starts, so a call that arrives while verification is still running
        // returns at the check above.
        submitted.value = true;
        status.setTextColor(-10592935);
        status.setText(AgentUtils.localize("בודקים…", "Checking…", "Проверяем…"));
        // Verification runs on a new thread, which keeps the UI thread free. VerifyResultTask
        // receives the flag, the status view and the input.
        new Thread(new VerifyResultTask(activity, code, submitted, status, codeInput)).start();
    }

    /**
     * Inserts a hyphen after the first three characters only when the input has exactly 10
     * characters, so "0521234567" becomes "052-1234567". Any other length, including an
     * 11-character number that already has a hyphen, is returned unchanged.
     */
    public static String formatPhone(String digits) {
        return digits.length() == 10 ? StringsKt.take(digits, 3) + "-" + StringsKt.drop(digits, 3) : digits;
    }

    /**
     * Appends the "haven't bought it yet" button and, when signUp is true, an underlined link to
     * key login. The key screen passes false because the user is already on that screen.
     */
    public final void addAlternativeLinks(LinearLayout root, boolean signUp) {
        root.addView(AgentNotifications.createOnboardingButton(this, AgentUtils.localize("עוד לא קניתי", "I haven't bought it yet", "Я ещё не покупал(а)"), 36.0f, new OnboardingStepAction(this, 8)));
        if (signUp) {
            TextView keyLink = AgentNotifications.createTextView(this, AgentUtils.localize("להפעלה עם קוד חשבון", "Use an account key instead", "Войти с ключом аккаунта"), 19.0f, MascotRegistry.selectedMascot().color, 22.0f, 8);
            // Alignment 4 centers the link text.
            keyLink.setTextAlignment(4);
            // Paint flag 8 is the underline flag, which makes the text look like a link.
            keyLink.setPaintFlags(keyLink.getPaintFlags() | 8);
            keyLink.setPadding(0, AgentNotifications.dpToPx(this, 8.0f), 0, AgentNotifications.dpToPx(this, 8.0f));
            keyLink.setOnClickListener(new ClickAction(this, 0));
            root.addView(keyLink);
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A "step" extra opens the flow directly at that step; without "resume" it becomes a
        // standalone visit. valueOf throws if the name matches no OnboardingStep.
        String stepExtra = getIntent().getStringExtra("step");
        if (stepExtra != null) {
            this.step = OnboardingStep.valueOf(stepExtra);
            this.freshStart = !getIntent().getBooleanExtra("resume", false);
        }
        // Saved state is read after the intent, so a recreated activity returns to the step it was
        // on rather than the step it was launched with.
        if (bundle != null) {
            String savedStep = bundle.getString("step");
            if (savedStep != null) {
                this.step = OnboardingStep.valueOf(savedStep);
            }
        }
        // The remaining fields come only from saved state, with the same defaults as their
        // declarations when there is none. These keys must match the ones written in
        // onSaveInstanceState.
        this.resumeState = bundle != null ? bundle.getInt("rs") : 0;
        String login;
        if (bundle == null || (login = bundle.getString("login")) == null) {
            login = "lookup";
        }
        this.loginMode = login;
        String phone;
        if (bundle == null || (phone = bundle.getString("loginPhone")) == null) {
            phone = "";
        }
        this.loginPhone = phone;
        String plan;
        if (bundle == null || (plan = bundle.getString("planName")) == null) {
            plan = "";
        }
        this.planName = plan;
        renderStep();
    }

    /**
     * Builds a fresh layout for the current step and fills it. Every case returns right after
     * adding its views, and any ordinal without a case throws UnreachableStateException.
     */
    public final void renderStep() {
        LinearLayout root = AgentNotifications.createScrollLayout(this);
        // The counter shows the step's ordinal out of the STEPS size minus two; with six steps,
        // the ordinal-2 step reads 2 of 4. It is hidden on WELCOME, on READY and during a
        // standalone visit.
        if (this.step != OnboardingStep.WELCOME && this.step != OnboardingStep.READY && !this.freshStart) {
            String progress = getString(R.string.step_counter, this.step.ordinal(), OnboardingStep.STEPS.getSize() - 2);
            root.addView(AgentNotifications.createTextView(this, progress, 17.0f, -10592935, 0.0f, 40));
        }
        switch (this.step.ordinal()) {
            // Accessibility step. Once consent is stored but the service still needs an unlock, a
            // restricted-settings screen takes the place of the consent screen.
            case 3: {
                SharedPreferences prefs = AgentUtils.prefs;
                if (prefs.getBoolean("a11y_consent", false) && AgentUtils.needsAccessibilityUnlock(this)) {
                    String title = getString(R.string.restricted_title);
                    root.addView(AgentNotifications.createTextView(this, title, 28.0f, 0, 8.0f, 16));
                    // resumeState 0 means no settings round trip has happened yet, so only the
                    // unlock text and its button are shown. Later visits show retry text with both
                    // a retry action and an unlock action.
                    if (this.resumeState == 0) {
                        String body = getString(R.string.restricted_unlock_body);
                        root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                        String action = getString(R.string.restricted_unlock_button);
                        root.addView(AgentNotifications.createButton(this, action, 28.0f, new OnboardingStepAction(this, 1)));
                        return;
                    }
                    String body = getString(R.string.restricted_retry_body);
                    root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                    String action = getString(R.string.restricted_retry_button);
                    root.addView(AgentNotifications.createButton(this, action, 28.0f, new OnboardingStepAction(this, 2)));
                    String secondary = getString(R.string.restricted_unlock_button);
                    root.addView(AgentNotifications.createOnboardingButton(this, secondary, 12.0f, new OnboardingStepAction(this, 3)));
                    return;
                }
                // Without stored consent, or when no unlock is needed, the consent screen appears
                // with a link about what is sent and a "later" option.
                String title = getString(R.string.a11y_consent_title);
                root.addView(AgentNotifications.createTextView(this, title, 28.0f, 0, 8.0f, 16));
                String body = getString(R.string.a11y_consent_body);
                root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                TextView why = AgentNotifications.createTextView(this, AgentUtils.localize("מה בדיוק נשלח, ולמי?", "What exactly is sent, and to whom?", "Что именно отправляется и кому?"), 18.0f, MascotRegistry.selectedMascot().color, 10.0f, 8);
                why.setPaintFlags(why.getPaintFlags() | 8);
                why.setPadding(0, AgentNotifications.dpToPx(this, 6.0f), 0, AgentNotifications.dpToPx(this, 6.0f));
                why.setOnClickListener(new ClickAction(this, 1));
                root.addView(why);
                String action = getString(R.string.a11y_consent_agree);
                Button next = AgentNotifications.createButton(this, action, 28.0f, new ConsentStepAction(this, root, 2));
                root.addView(next);
                String secondary = getString(R.string.a11y_consent_later);
                root.addView(AgentNotifications.createOnboardingButton(this, secondary, 12.0f, new OnboardingStepAction(this, 12)));
                return;
            }
            // Microphone step. onRequestPermissionsResult moves the flow on from MIC once
            // RECORD_AUDIO is granted.
            case 2: {
                String title = getString(R.string.mic_title);
                root.addView(AgentNotifications.createTextView(this, title, 30.0f, 0, 8.0f, 16));
                String body = getString(R.string.mic_body);
                root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                String action = getString(R.string.mic_button);
                root.addView(AgentNotifications.createButton(this, action, 28.0f, new OnboardingStepAction(this, 6)));
                return;
            }
            // Login step. The screen shown depends on loginMode, which is restored from saved
            // state and otherwise starts as "lookup".
            case 1:
                switch (this.loginMode) {
                    // Key login. The input is styled like createInputField but uses its own text
                    // type, and it is prefilled with the formatted stored key when one exists.
                    case "key": {
                        String title = getString(R.string.key_title);
                        root.addView(AgentNotifications.createTextView(this, title, 30.0f, 0, 8.0f, 16));
                        String body = getString(R.string.key_body);
                        root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                        EditText keyInput = new EditText(this);
                        keyInput.setHint(getString(R.string.key_hint));
                        keyInput.setTextSize(2, 30.0f);
                        keyInput.setTypeface(AgentNotifications.createTypeface(this, 500));
                        keyInput.setGravity(Gravity.CENTER);
                        keyInput.setLetterSpacing(0.06f);
                        keyInput.setTextDirection(3);
                        keyInput.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        // The visible-password variation shows the key as it is typed, and
                        // together with no-suggestions it asks the keyboard not to offer
                        // completions.
                        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        keyInput.setTypeface(AgentNotifications.createTypeface(this, 500));
                        keyInput.setPadding(AgentNotifications.dpToPx(this, 12.0f), AgentNotifications.dpToPx(this, 18.0f), AgentNotifications.dpToPx(this, 12.0f), AgentNotifications.dpToPx(this, 18.0f));
                        GradientDrawable bg = new GradientDrawable();
                        bg.setCornerRadius(AgentNotifications.dpToPx(this, 16.0f));
                        bg.setColor(-329227);
                        bg.setStroke(AgentNotifications.dpToPx(this, 2.0f), -1514278);
                        keyInput.setBackground(bg);
                        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.topMargin = AgentNotifications.dpToPx(this, 24.0f);
                        keyInput.setLayoutParams(layoutParams);
                        if (AgentUtils.getStoredKey().length() > 0) {
                            keyInput.setText(AgentUtils.formatKey(AgentUtils.getStoredKey()));
                        }
                        keyInput.addTextChangedListener(new CodeFormatWatcher());
                        TextView status = AgentNotifications.createTextView(this, "", 19.0f, 0, 12.0f, 24);
                        root.addView(keyInput);
                        root.addView(status);
                        String action = getString(R.string.key_continue);
                        root.addView(AgentNotifications.createButton(this, action, 28.0f, new KeySubmitAction(keyInput, status, this)));
                        root.addView(AgentNotifications.createOnboardingButton(this, AgentUtils.localize("אין לי קוד: כניסה עם מספר טלפון", "No key? Sign in with a phone number", "Нет ключа? Войти по номеру телефона"), 24.0f, new OnboardingStepAction(this, 5)));
                        addAlternativeLinks(root, false);
                        return;
                    }
                    // SMS code entry. The length filter caps input at six characters, the exact
                    // length checkCodeIfComplete waits for.
                    case "code": {
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize("שלחנו קוד ב-SMS", "We texted you a code", "Мы отправили код по SMS"), 30.0f, 0, 8.0f, 16));
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize(Format.join("לנייד ", formatPhone(this.loginPhone), ". מקלידים כאן את 6 הספרות."), Format.join("To ", formatPhone(this.loginPhone), ". Type the 6 digits here."), "На номер " + formatPhone(this.loginPhone) + ". Введите 6 цифр."), 21.0f, -10592935, 14.0f, 8));
                        EditText codeInput = createInputField(this, "••••••", 2);
                        codeInput.setAutofillHints("smsOTPCode");
                        codeInput.setFilters((InputFilter[]) new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(6)});
                        TextView status = AgentNotifications.createTextView(this, "", 19.0f, 0, 12.0f, 24);
                        root.addView(codeInput);
                        root.addView(status);
                        // One Flag is shared by the text watcher and the Continue button, so only
                        // one verification starts for each entry.
                        Flag submitted = new Flag();
                        codeInput.addTextChangedListener(new SmsCodeWatcher(codeInput, submitted, status, this));
                        root.addView(AgentNotifications.createButton(this, AgentUtils.localize("אישור", "Continue", "Продолжить"), 28.0f, new PhoneSubmitAction(codeInput, submitted, status, this)));
                        root.addView(AgentNotifications.createOnboardingButton(this, AgentUtils.localize("לא הגיע? שליחה שוב", "Didn't get it? Send again", "Не пришло? Отправить снова"), 24.0f, new OnboardingStepAction(this, 11)));
                        addAlternativeLinks(root, true);
                        codeInput.requestFocus();
                        return;
                    }
                    // Shows the plan found for this install and asks the user to confirm that it
                    // is theirs.
                    case "found": {
                        TextView found = AgentNotifications.createTextView(this, "✓ ".concat(AgentUtils.localize("מצאנו את המנוי", "We found the plan", "Мы нашли подписку")), 30.0f, 0, 8.0f, 16);
                        found.setTextColor(-13730481);
                        root.addView(found);
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize(Format.join("המנוי ש", this.planName, " קנה. זה בשבילך?"), Format.join("The plan ", this.planName, " bought. Is it for you?"), "Подписка, которую купил(а) " + this.planName + ". Это для вас?"), 22.0f, -10592935, 14.0f, 8));
                        root.addView(AgentNotifications.createTextView(this, "", 19.0f, 0, 12.0f, 24));
                        // The holder is created before the button and filled after it exists, so
                        // the button's own listener can reach the button it belongs to.
                        Ref.ObjectRef<Button> onboardingContinue = new Ref.ObjectRef<>();
                        Button confirm = AgentNotifications.createButton(this, AgentUtils.localize("כן, ממשיכים", "Yes, continue", "Да, продолжить"), 28.0f, new ConsentStepAction(onboardingContinue, this));
                        onboardingContinue.element = confirm;
                        root.addView(confirm);
                        root.addView(AgentNotifications.createOnboardingButton(this, AgentUtils.localize("לא, כניסה עם מספר טלפון", "No, sign in with a phone number", "Нет, войти по номеру телефона"), 14.0f, new OnboardingStepAction(this, 4)));
                        return;
                    }
                    // Phone entry, prefilled with loginPhone. The send button reaches its own
                    // action through a holder, just as on the "found" screen.
                    case "phone": {
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize("עם איזה נייד קנו את המנוי?", "Which mobile number was the plan bought with?", "С какого мобильного номера купили подписку?"), 30.0f, 0, 8.0f, 16));
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize("אם מישהו מהמשפחה קנה, זה המספר שלו. נשלח אליו קוד קצר ב-SMS.", "If someone in the family bought it, it's their number. We'll text a short code to it.", "Если подписку купил кто-то из семьи, это его номер. Мы пришлём на него короткий код по SMS."), 21.0f, -10592935, 14.0f, 8));
                        EditText phoneInput = createInputField(this, "05X-XXXXXXX", 3);
                        phoneInput.setAutofillHints("phone");
                        phoneInput.setText(this.loginPhone);
                        TextView status = AgentNotifications.createTextView(this, "", 19.0f, 0, 12.0f, 24);
                        root.addView(phoneInput);
                        root.addView(status);
                        Ref.ObjectRef<Button> sendButton = new Ref.ObjectRef<>();
                        Button send = AgentNotifications.createButton(this, AgentUtils.localize("שליחת קוד", "Send me a code", "Прислать код"), 28.0f, new PhoneSubmitAction(phoneInput, status, this, sendButton));
                        sendButton.element = send;
                        root.addView(send);
                        addAlternativeLinks(root, true);
                        return;
                    }
                    // "lookup" and any unrecognised mode end up here. Every render in this mode
                    // starts another InstallClaimTask thread and passes it this activity.
                    default:
                        root.addView(AgentNotifications.createTextView(this, AgentUtils.localize("רגע, מחפשים את המנוי שלך…", "One moment, looking for your plan…", "Минуточку, ищем вашу подписку…"), 28.0f, 0, 8.0f, 16));
                        new Thread(new InstallClaimTask(this, 2)).start();
                        return;
                }
            // Install-permission step. ConsentStepAction is given an OnboardingStepAction in
            // addition to the activity.
            case 4: {
                String title = getString(R.string.updates_title);
                root.addView(AgentNotifications.createTextView(this, title, 30.0f, 0, 8.0f, 16));
                String body = getString(R.string.updates_body);
                root.addView(AgentNotifications.createTextView(this, body, 21.0f, -10592935, 14.0f, 8));
                String action = getString(R.string.permit_updates);
                root.addView(AgentNotifications.createButton(this, action, 28.0f, new ConsentStepAction(this, new OnboardingStepAction(this, 9), 0)));
                return;
            }
            // Final screen. The onboarded flag is written as soon as this screen renders, before
            // the user taps Done.
            case 5: {
                SharedPreferences prefs = AgentUtils.prefs;
                prefs.edit().putBoolean("onboarded", true).apply();
                SharedPreferences bubblePrefs = AgentUtils.prefs;
                // The bubble needs either the overlay permission or the running accessibility service.
                if (!bubblePrefs.getBoolean("bubble_hidden", false) && (Settings.canDrawOverlays(this) || AgentAccessibilityService.instance != null)) {
                    // A failure to start the service is only logged, so the ready screen still
                    // appears.
                    try {
                        startForegroundService(new Intent(this, OverlayBubbleService.class));
                    } catch (Exception e) {
                        Log.w("Setup", "bubble", e);
                    }
                }
                String title = getString(R.string.ready_title);
                root.addView(AgentNotifications.createTextView(this, title, 34.0f, 0, 8.0f, 16));
                String body = getString(R.string.ready_body);
                root.addView(AgentNotifications.createTextView(this, body, 22.0f, -10592935, 16.0f, 8));
                String action = getString(R.string.done);
                root.addView(AgentNotifications.createButton(this, action, 40.0f, new OnboardingStepAction(this, 10)));
                return;
            }
            // Welcome screen. The launcher icon is drawn as the background of a 96dp square
            // TextView.
            case 0: {
                TextView mascotIcon = new TextView(this);
                mascotIcon.setBackgroundResource(R.mipmap.ic_launcher);
                mascotIcon.setLayoutParams(new android.widget.LinearLayout.LayoutParams(AgentNotifications.dpToPx(this, 96.0f), AgentNotifications.dpToPx(this, 96.0f)));
                root.addView(mascotIcon);
                String title = getString(R.string.welcome_title);
                root.addView(AgentNotifications.createTextView(this, title, 34.0f, 0, 20.0f, 16));
                String body = getString(R.string.welcome_body);
                root.addView(AgentNotifications.createTextView(this, body, 22.0f, -10592935, 16.0f, 8));
                String action = getString(R.string.welcome_button);
                root.addView(AgentNotifications.createButton(this, action, 40.0f, new OnboardingStepAction(this, 0)));
                return;
            }
            default:
                throw new UnreachableStateException();
        }
    }

    /**
     * Writes the fields onCreate restores, under the same keys. freshStart is not written, so
     * after recreation it is worked out again from the intent.
     */
    @Override // android.app.Activity
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("step", this.step.name());
        out.putInt("rs", this.resumeState);
        out.putString("login", this.loginMode);
        out.putString("loginPhone", this.loginPhone);
        out.putString("planName", this.planName);
    }

    /**
     * Runs on every return to the activity, including returns from settings screens opened by the
     * step actions.
     */
    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        // Applies only on the accessibility step with nothing pending. Stored consent plus an
        // enabled service moves the flow on without any tap.
        if (this.pendingStep == null && this.step == OnboardingStep.A11Y) {
            SharedPreferences prefs = AgentUtils.prefs;
            if (prefs.getBoolean("a11y_consent", false)) {
                if (AgentUtils.isAccessibilityServiceEnabled(this)) {
                    advanceStep();
                    return;
                }
                // With consent given but the service off, a return with resumeState 1 or 2 and
                // no unlock needed reopens the accessibility settings. pendingStep makes the next
                // onResume check the result.
                if (this.resumeState >= 1 && this.resumeState < 3 && !AgentUtils.needsAccessibilityUnlock(this)) {
                    this.resumeState = 3;
                    this.pendingStep = OnboardingStep.A11Y;
                    AgentUtils.startFirstActivity(this, AgentUtils.accessibilityIntents(this));
                    return;
                }
            }
        }
        // pendingStep is cleared before the grant check so that each settings visit is checked
        // once. Only the re-open branch below sets it again.
        OnboardingStep done = this.pendingStep;
        if (done == null) {
            return;
        }
        this.pendingStep = null;
        // Ordinal 3 checks the accessibility service and ordinal 4 checks package installs. Any
        // other pending step counts as not granted and is simply redrawn.
        boolean granted = switch (done.ordinal()) {
            case 3 -> AgentUtils.isAccessibilityServiceEnabled(this);
            case 4 -> getPackageManager().canRequestPackageInstalls();
            default -> false;
        };
        if (granted) {
            advanceStep();
            return;
        }
        // Trace: with resumeState 2 and the service still off, resumeState becomes 3 and settings
        // open once more. On the next return it finds 3, skips this branch and redraws the step.
        if (done == OnboardingStep.A11Y && this.resumeState == 2) {
            this.resumeState = 3;
            this.pendingStep = OnboardingStep.A11Y;
            AgentUtils.startFirstActivity(this, AgentUtils.accessibilityIntents(this));
            return;
        }
        // Redraws so the screen reflects the current resumeState, for example showing the retry
        // text instead of the unlock text.
        renderStep();
    }

    /**
     * Moves to the next step the user still has to act on. A standalone visit ends the activity
     * instead.
     */
    public final void advanceStep() {
        if (this.freshStart) {
            finish();
            return;
        }
        // Candidates are looked up in STEPS by ordinal, so STEPS must list the steps in enum
        // order.
        int next = this.step.ordinal() + 1;
        // Skip every step whose permission or setting is already granted.
        while (true) {
            OnboardingStep candidate = (OnboardingStep) OnboardingStep.STEPS.get(next);
            if (candidate != OnboardingStep.READY) {
                int ordinal = candidate.ordinal();
                // Ordinal 2 is skipped only when both RECORD_AUDIO and READ_CONTACTS are granted,
                // ordinal 3 only when the service is enabled and consent is stored, and ordinal 4
                // when installs are allowed. Any other ordinal is never skipped.
                boolean satisfied = false;
                if (ordinal == 2) {
                    List permissions = CollectionsKt.listOf(new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS"});
                    if (!permissions.isEmpty()) {
                        Iterator it = permissions.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                String perm = (String) it.next();
                                // 0 means the permission is granted; the first missing permission
                                // leaves satisfied false and stops the scan.
                                if (checkSelfPermission(perm) != 0) {
                                    break;
                                }
                            } else {
                                satisfied = true;
                                break;
                            }
                        }
                    } else {
                        satisfied = true;
                    }
                } else if (ordinal != 3) {
                    if (ordinal == 4) {
                        satisfied = getPackageManager().canRequestPackageInstalls();
                    }
                } else if (AgentUtils.isAccessibilityServiceEnabled(this)) {
                    SharedPreferences prefs = AgentUtils.prefs;
                    if (prefs.getBoolean("a11y_consent", false)) {
                        satisfied = true;
                    }
                }
                // Example: starting from ordinal 1 with both permissions granted, ordinal 2 is
                // skipped and ordinal 3 is checked next.
                if (satisfied) {
                    next = candidate.ordinal() + 1;
                } else {
                    this.step = candidate;
                    renderStep();
                    return;
                }
            } else {
                // READY always ends the walk, whatever has been granted.
                this.step = candidate;
                renderStep();
                return;
            }
        }
    }

    /**
     * Only RECORD_AUDIO decides here. The request code and READ_CONTACTS are not read, and a
     * denial leaves the MIC screen as it is.
     */
    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(requestCode, perms, results);
        if (this.step == OnboardingStep.MIC && checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
            advanceStep();
        }
    }
}
