package com.syvenex.licensegate

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.PromoPanelServer

@RunWith(RobolectricTestRunner::class)
class PromoGateActivityTest {

    /** Launches the gate with the panel's answers held back until [PromoPanelServer.release]. */
    private fun launch(savedCode: String? = null): PromoGateActivity {
        panel.hold()
        val app = RuntimeEnvironment.getApplication()
        if (savedCode != null) app.getSharedPreferences("license", 0).edit().putString("license_code", savedCode).commit()
        return Robolectric.buildActivity(PromoGateActivity::class.java).setup().get()
    }

    private fun PromoGateActivity.text(id: String) =
        (view(id) as TextView).text.toString()

    private fun PromoGateActivity.view(id: String): View =
        findViewById<View>(resources.getIdentifier(id, "id", packageName))!!

    /** Polls [done]; with [idle] it lets the UI thread run between polls. */
    private fun waitFor(what: String, idle: Boolean = true, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
            if (idle) shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun PromoGateActivity.panelTextsShown() = waitFor("the panel's texts") { text("promo_title") == "SPOTUI PLUS" }

    @Test
    fun showsFactoryTextsThenThePanels() {
        val gate = launch()
        assertEquals("SPOTIFY_V2 PREMIUM", gate.text("promo_title"))
        assertEquals("Activar", gate.text("promo_activate"))
        panel.release()
        gate.panelTextsShown()
        assertEquals(listOf("Panel badge", "Panel one", "Panel two", "Panel three", "Quit", "Unlock"),
            listOf("promo_badge", "promo_bullet1", "promo_bullet2", "promo_bullet3", "promo_close", "promo_activate").map { gate.text(it) })
        assertEquals("Panel hint", (gate.view("license_input") as EditText).hint.toString())
        assertEquals(View.VISIBLE, gate.view("promo_card").visibility)
    }

    @Test
    fun refusedCodesShowTheServersReason() {
        val gate = launch()
        panel.release()
        gate.panelTextsShown()
        fun activate(code: String): String {
            (gate.view("license_input") as EditText).setText(code)
            gate.view("promo_activate").performClick()
            assertEquals("Verificando...", gate.text("license_status"))
            waitFor("the answer to $code") { gate.text("license_status") != "Verificando..." }
            return gate.text("license_status")
        }
        assertEquals("Límite de dispositivos alcanzado", activate("LIMIT-1"))
        assertEquals("La licencia está pausada", activate("PAUSED-1"))
        assertEquals("La licencia está vencida", activate("EXPIRED-1"))
        assertEquals("La licencia no corresponde a esta aplicación", activate("OTHERAPP-1"))
        assertEquals("Panel says: invalid", activate("NOPE-1"))
        assertEquals("No se pudo conectar con el servidor. Intenta nuevamente.", activate(""))
        assertFalse(gate.isFinishing)
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("license", 0).getString("license_code", "")!!.isEmpty())
    }

    @Test
    fun aSavedCodeIsRecheckedAndRefusedAtLaunch() {
        val gate = launch(savedCode = "LIMIT-1")
        assertEquals(View.INVISIBLE, gate.view("promo_card").visibility)
        panel.release()
        waitFor("the re-check") { gate.text("license_status").isNotEmpty() }
        assertEquals("Límite de dispositivos alcanzado", gate.text("license_status"))
        assertEquals(View.VISIBLE, gate.view("promo_card").visibility)
        assertEquals("LIMIT-1", gate.text("license_input"))
    }

    @Test
    fun aSavedExpiredCodeShowsTheRenewalDialogWithThePanelsTexts() {
        val gate = launch(savedCode = "EXPIRED-1")
        val cfg = gate.getSharedPreferences("promo_cfg", 0)
        panel.release()
        // Wait for the panel's texts to be stored, then let the UI thread run.
        waitFor("the panel's texts", idle = false) { cfg.contains("renew_title") }
        waitFor("the renewal dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Renew now", shadowOf(dialog).title)
        assertEquals("Your plan ended.\n\nsupport@example.test", shadowOf(dialog).message)
        assertEquals(View.GONE, gate.view("license_input").visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).also { assertEquals("Got it", it.text) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, gate.view("license_input").visibility)
    }

    @Test
    fun closeEndsTheTask() {
        val gate = launch()
        panel.release()
        gate.view("promo_close").performClick()
        assertTrue(gate.isFinishing)
    }

    companion object {
        val panel = PromoPanelServer(
            texts = mapOf(
                "title" to "SPOTUI\u00A0\n PLUS", "badge" to "Panel badge", "bullet1" to "Panel one",
                "bullet2" to "Panel two", "bullet3" to "Panel three", "close" to "Quit", "activate" to "Unlock",
                "hint" to "Panel hint", "invalid" to "Panel says: invalid", "renew_title" to "Renew now",
                "renew_message" to "Your plan ended.", "support_readmore" to "support@example.test",
                "renew_action" to "Got it",
            ),
            reasons = mapOf(
                "LIMIT-1" to "device_limit_exceeded", "PAUSED-1" to "license_paused", "EXPIRED-1" to "license_expired",
                "OTHERAPP-1" to "license_app_mismatch",
            ),
        ).also { System.setProperty("promo.api.url", it.url) }
    }
}
