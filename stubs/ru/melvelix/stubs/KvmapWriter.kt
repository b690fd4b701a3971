/*
 * Stand-in: the map server's packer of downloadable `.kvmap` files (read by the app's kvmap/KvmapReader), which can't
 * be had here. It writes one map: a 26-byte little-endian header ("KVMAP", a version byte, two spare bytes, the map id,
 * the tile count, the lowest and highest zoom, eight spare bytes), one 21-byte index entry per tile (zoom, x, y from
 * the north, offset, length), then each tile as a 12-byte nonce and its AES-256-GCM ciphertext with tag. The tile key
 * is HKDF-SHA256 of the map's key with the app's APP_PEPPER as salt and "kvmap:v1:<id>" as info. The tiles are plain
 * generated 256-px PNGs: the map's one colour inside a darker frame.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import ru.melvelix.app.kvmap.APP_PEPPER

object KvmapWriter {
    /** The file of map [id] under the hex key [kMapHex], covering the box [west]..[east] × [south]..[north] at [zooms]. */
    fun write(id: Int, kMapHex: String, west: Double, south: Double, east: Double, north: Double, zooms: IntRange, color: Int): ByteArray {
        val key = tileKey(kMapHex, id)
        val tiles = zooms.flatMap { z ->
            (tileX(west, z)..tileX(east, z)).flatMap { x -> (tileY(north, z)..tileY(south, z)).map { y -> Triple(z, x, y) } }
        }
        val png = tilePng(color)
        val records = tiles.map { seal(key, png) }
        val head = ByteBuffer.allocate(26 + 21 * tiles.size).order(ByteOrder.LITTLE_ENDIAN)
        head.put("KVMAP".toByteArray()).put(1).put(0).put(0).putInt(id).putInt(tiles.size)
            .put(zooms.first.toByte()).put(zooms.last.toByte()).put(ByteArray(8))
        var offset = head.capacity().toLong()
        tiles.forEachIndexed { i, (z, x, y) ->
            head.put(z.toByte()).putInt(x).putInt(y).putLong(offset).putInt(records[i].size)
            offset += records[i].size
        }
        return ByteArrayOutputStream().apply { write(head.array()); records.forEach { write(it) } }.toByteArray()
    }

    /** A new random map key, as hex. */
    fun newKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tileX(lon: Double, z: Int) = floor((lon + 180) / 360 * (1 shl z)).toInt()
    private fun tileY(lat: Double, z: Int): Int {
        val r = Math.toRadians(lat)
        return floor((1 - ln(tan(r) + 1 / Math.cos(r)) / PI) / 2 * (1 shl z)).toInt()
    }

    private fun tileKey(kMapHex: String, id: Int): ByteArray {
        val ikm = kMapHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(APP_PEPPER, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        return mac.doFinal("kvmap:v1:$id".toByteArray() + byteArrayOf(1))
    }

    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + aes.doFinal(plain)
    }

    private fun tilePng(color: Int): ByteArray {
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(color)
        val hsv = FloatArray(3).also { Color.colorToHSV(color, it) }
        hsv[2] *= 0.55f
        val frame = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 6f; this.color = Color.HSVToColor(hsv) }
        canvas.drawRect(3f, 3f, 253f, 253f, frame)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
