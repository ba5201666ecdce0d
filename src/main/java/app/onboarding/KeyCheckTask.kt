/*
 * Checks an account key or starts a phone-number SMS login against the server, with the mode fixed
 * by the constructor in kind. Kind 0 sends the key to /account off the UI thread and posts a
 * VerifyResultTask with the verdict. Kind 1 posts the phone number to /pay/sms/start and posts a
 * kind 2 instance back through runOnUiThread. Kind 2 runs on the UI thread, re-enables the send
 * button and shows the outcome. Kinds 0 and 1 do blocking network I/O, so they must not be run on
 * the main thread.
 */
package app.onboarding

import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import il.evlatix.phoneagent.OnboardingActivity
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class KeyCheckTask : Runnable {
    @JvmField
    val kind: Int
    @JvmField
    val activity: OnboardingActivity
    /**
     * Holds the key String for kind 0, the phone String for kind 1 and the send-button Ref for
     * kind 2; run casts it to match.
     */
    @JvmField
    val payload: Serializable
    /**
     * Holds the key EditText for kind 0, the send-button Ref for kind 1 and the possibly null SMS
     * response for kind 2.
     */
    @JvmField
    val extra: Any?
    @JvmField
    val statusView: TextView

    constructor(key: String, activity: OnboardingActivity, statusView: TextView, keyInput: EditText) {
        this.kind = 0
        this.payload = key
        this.activity = activity
        this.statusView = statusView
        this.extra = keyInput
    }

    constructor(phone: String, activity: OnboardingActivity, sendRef: Ref.ObjectRef<Button>, statusView: TextView) {
        this.kind = 1
        this.payload = phone
        this.activity = activity
        this.extra = sendRef
        this.statusView = statusView
    }

    constructor(sendRef: Ref.ObjectRef<Button>, smsResp: JSONObject?, statusView: TextView, activity: OnboardingActivity) {
        this.kind = 2
        this.payload = sendRef
        this.extra = smsResp
        this.statusView = statusView
        this.activity = activity
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.kind) {
            0 -> {
                val payload = this.payload as String
                val activity = this.activity
                // OFFLINE stays the verdict when the request throws or returns a status outside
                // the cases below.
                var verdict = ServerStatus.OFFLINE
                var httpURLConnection: HttpURLConnection? = null
                try {
                    httpURLConnection =
                        URL(BrainClient.getServer() + "/account").openConnection() as HttpURLConnection
                    httpURLConnection.connectTimeout = 8000
                    httpURLConnection.readTimeout = 15000
                    httpURLConnection.setRequestProperty(
                        "Authorization",
                        "Bearer " + AgentUtils.formatKey(payload)
                    )
                    val responseCode = httpURLConnection.responseCode
                    // A 404 also counts as OK, the same as any 2xx; for example 200 or 404 gives
                    // OK, 401 or 403 gives BAD, and 500 leaves OFFLINE.
                    if ((200 <= responseCode && responseCode < 300) || responseCode == 404) {
                        verdict = ServerStatus.OK
                    } else if (responseCode == 401 || responseCode == 403) {
                        verdict = ServerStatus.BAD
                    }
                } catch (e: Exception) {
                    Log.w("Brain", "checkKey", e)
                } finally {
                    // The connection is null here when building the URL or opening it threw, so
                    // the safe call skips disconnect.
                    httpURLConnection?.disconnect()
                }
                // Posted after the finally block, so the UI gets a verdict on success and failure
                // alike.
                activity.runOnUiThread(
                    VerifyResultTask(
                        verdict,
                        payload,
                        this.statusView,
                        activity,
                        this.extra as EditText
                    )
                )
            }

            1 -> {
                val payload2 = this.payload as String
                val activity2 = this.activity
                val sendRef = this.extra as Ref.ObjectRef<Button>
                val statusView = this.statusView
                val body = JSONObject().put("phone", payload2)
                    .put("lang", AgentUtils.localize("he", "en", "ru"))
                // A null response is shown later, in kind 2, as having no internet connection.
                val smsResp = BrainClient.postPublic("/pay/sms/start", body)
                // The response is handed to a kind 2 task because only the UI thread may touch the
                // button and status view.
                activity2.runOnUiThread(KeyCheckTask(sendRef, smsResp, statusView, activity2))
            }

            else -> {
                val sendRef2 = this.payload as Ref.ObjectRef<Button>
                val smsResp2 = this.extra as JSONObject?
                val statusView2 = this.statusView
                val activity3 = this.activity
                // The send button is re-enabled on every outcome, so the user can try again.
                sendRef2.element.isEnabled = true
                if (smsResp2 == null) {
                    statusView2.text = AgentUtils.localize(
                        "אין חיבור לאינטרנט כרגע. בודקים את החיבור ומנסים שוב.",
                        "No internet right now. Check the connection and try again.",
                        "Сейчас нет интернета. Проверьте подключение и попробуйте ещё раз."
                    )
                } else {
                    if (smsResp2.optBoolean("ok")) {
                        // loginMode is set before renderStep is called, so the redraw shows the
                        // code-entry step.
                        activity3.loginMode = "code"
                        activity3.renderStep()
                    } else if (smsResp2.optString("error") == "not_found") {
                        statusView2.text = AgentUtils.localize(
                            "לא מצאנו מנוי עם המספר הזה. אולי קנו אותו עם מספר אחר? אפשר גם לקנות עכשיו, או להפעיל עם קוד חשבון.",
                            "We didn't find a plan with this number. Maybe it was bought with another one? You can also buy now, or use an account key.",
                            "Мы не нашли подписку с этим номером. Может, её купили с другого? Можно также купить сейчас или войти с ключом."
                        )
                    } else if (smsResp2.optString("error") == "rate") {
                        statusView2.text = AgentUtils.localize(
                            "שלחנו כבר כמה קודים למספר הזה. אפשר להפעיל עם קוד חשבון, או לנסות שוב בעוד שעה.",
                            "We've already sent a few codes to this number. Use an account key, or try again in an hour.",
                            "На этот номер уже отправлено несколько кодов. Войдите с ключом или попробуйте через час."
                        )
                    } else {
                        statusView2.text = AgentUtils.localize(
                            "לא הצלחנו לשלוח SMS כרגע. אפשר להפעיל עם קוד החשבון שמופיע אחרי הקנייה.",
                            "We couldn't send a text right now. You can use the account key shown after buying.",
                            "Сейчас не получилось отправить SMS. Можно войти с ключом, который показан после покупки."
                        )
                    }
                }
            }
        }
    }
}
