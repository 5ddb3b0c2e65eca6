/*
 * Shares an image, text or both through the system chooser when JavaScript calls share with a JSON
 * string. With a non-empty pngB64, the decoded bytes go to one fixed file in cacheDir/share, and
 * that file is exposed as a FileProvider content Uri with read permission granted. Otherwise only
 * plain text is sent. Any failure is swallowed and no chooser appears.
 */
package com.cysatix

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import org.json.JSONObject

// Apre il foglio di sistema "Condividi" passando un'immagine (PNG base64) E/O del testo.
// Il file viene scritto in cacheDir/share e servito via FileProvider (authority = <packageName>.fileprovider).
class TmShareModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName() = "CysaTixShare"
    @ReactMethod fun share(json: String) {
        try {
            val payload = JSONObject(json)
            // optString yields an empty string for a missing key, so text and pngB64 are both
            // optional.
            val text = payload.optString("text")
            val b64 = payload.optString("pngB64")
            val intent = Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (b64.isNotEmpty()) {
                val dir = File(ctx.cacheDir, "share"); dir.mkdirs()
                // Emptying the folder first leaves at most one shared file in the cache.
                dir.listFiles()?.forEach { it.delete() }
                val f = File(dir, "studio-ia-card.png")
                f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
                intent.type = "image/png"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
                // Without this grant the receiving app could not open the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }
            // NEW_TASK is needed because the start comes from an application context rather than
            // an activity.
            ctx.startActivity(Intent.createChooser(intent, "Condividi").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
}
