package com.syvenex.licensegate

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PromoPanelServer

/**
 * The app's start here: Robolectric as the host, the stand-in panel on loopback, the manifest's
 * launcher activity launched. Prints what the screen shows; with -Dgate.code=CODE it types the
 * code, taps Activate and prints the status that comes back. Run: bash build.sh test -Dtest=LaunchGate
 */
@RunWith(RobolectricTestRunner::class)
class LaunchGate {
    @Test
    fun launch() {
        val panel = PromoPanelServer(
            texts = mapOf("title" to "SpotUI Premium", "badge" to "Panel on this machine", "bullet1" to "Type your code.",
                "bullet2" to "Codes come from your provider.", "bullet3" to "Ask them to renew.", "hint" to "Activation code"),
            reasons = mapOf("LIMIT-1" to "device_limit_exceeded", "PAUSED-1" to "license_paused",
                "EXPIRED-1" to "license_expired", "REVOKED-1" to "license_revoked", "OTHERAPP-1" to "license_app_mismatch"),
        )
        System.setProperty("promo.api.url", panel.url)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val gate = Robolectric.buildActivity(launcher, intent).setup().get()
        fun view(id: String) = gate.findViewById<TextView>(gate.resources.getIdentifier(id, "id", gate.packageName))!!
        fun settle(until: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!until() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        settle { view("promo_title").text.toString() == "SpotUI Premium" }
        println("== ${launcher.simpleName} ==")
        listOf("promo_title", "promo_badge", "promo_bullet1", "promo_bullet2", "promo_bullet3").forEach { println(view(it).text) }
        println("[ ${(view("license_input") as EditText).hint} ]   (${(view("promo_close") as Button).text})  (${(view("promo_activate") as Button).text})")
        val code = System.getProperty("gate.code") ?: return
        (view("license_input") as EditText).setText(code)
        view("promo_activate").performClick()
        settle { view("license_status").text.toString() != "Verificando..." }
        println("Activate \"$code\": ${view("license_status").text}")
        panel.close()
    }
}
