/*
 * Stands in for an ICAO 9303 passport chip, a device these machines lack. Every answer is computed
 * from the command and the chip's state: SELECT and READ BINARY over its LDS files, BAC, PACE with
 * generic mapping (ECDH, AES-128) keyed by its CAN or its MRZ, then secure messaging (3DES after
 * BAC, AES after PACE). Its files are built from the MRZ it is given; with no CAN it has no
 * EF.CardAccess and speaks BAC only. putInField hands out the Tag that reader mode discovers, and
 * ShadowChipIsoDep carries each APDU to the chip in the field.
 */
package com.jalterex.nfc.stubs

import android.nfc.Tag
import android.os.Bundle
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.Util
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.BACProtocol
import org.jmrtd.protocol.PACEGMWithECDHAgreement
import org.jmrtd.protocol.PACEProtocol
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class PassportChip(mrz: MRZInfo, private val can: String? = null) {
    private val bacKey = BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
    private val random = SecureRandom()
    private val files: Map<Int, ByteArray> = buildMap {
        put(0x0101, DG1File(mrz).encoded)
        put(0x011E, COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75, 0x6B, 0x6C, 0x6E, 0x6F)).encoded)
        // DG2, DG11, DG12, DG14, DG15 and EF.SOD: small contents under each file's own tag.
        mapOf(0x0102 to 0x75, 0x010B to 0x6B, 0x010C to 0x6C, 0x010E to 0x6E, 0x010F to 0x6F, 0x011D to 0x77)
            .forEach { (fid, tag) -> put(fid, TLVUtil.wrapDO(tag, TLVUtil.wrapDO(0x04, byteArrayOf((fid shr 8).toByte(), fid.toByte())))) }
        if (can != null) put(0x011C, CardAccessFile(listOf(PACEInfo(PACE_OID, 2, PARAM_ID))).encoded)
    }
    private var selected: ByteArray? = null
    private var challenge: ByteArray? = null
    private var channel: SecureChannel? = null

    // PACE state, step by step.
    private var password: PACEKeySpec? = null
    private var nonce = ByteArray(0)
    private var mapped: ECParameterSpec? = null
    private var chipKey: PublicKey? = null
    private var terminalKey: PublicKey? = null
    private var sessionKeys: Pair<SecretKey, SecretKey>? = null

    /** Puts this chip into the field and returns the Tag, with IsoDep tech, that Android discovers. */
    fun putInField(): Tag {
        ShadowChipIsoDep.chipInField = this
        return Tag::class.java.getMethod(
            "createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java,
        ).invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 1L) as Tag
    }

    /** Takes the chip out of the field: the next exchange loses the tag. */
    fun takeOut() {
        if (ShadowChipIsoDep.chipInField === this) ShadowChipIsoDep.chipInField = null
    }

    fun transceive(apdu: ByteArray): ByteArray {
        val command = CommandAPDU(apdu)
        val sm = channel
        if (sm == null || command.cla and 0x0C != 0x0C) return process(command)
        // On a wrong MAC this chip answers 6988 and keeps its secure channel and counter. ICAO
        // 9303 chips instead abort secure messaging on such an error, so a later correctly wrapped
        // command still works here where a real chip would refuse it.
        val plain = sm.unwrap(command) ?: return sw(0x6988)
        val response = process(plain)
        return if (response.size == 2 && !response.isOk()) response else sm.wrap(response)
    }

    private fun process(c: CommandAPDU): ByteArray = when (c.ins) {
        0xA4 -> select(c)
        0xB0 -> readBinary(c)
        // GET CHALLENGE always returns 8 bytes and ignores Le, where ISO 7816-4 returns as many
        // bytes as Le asks for. The two agree for BAC's 8-byte request.
        0x84 -> ByteArray(8).also { random.nextBytes(it); challenge = it } + OK
        0x82 -> mutualAuthenticate(c.data)
        0x22 -> setAt(c.data)
        0x86 -> generalAuthenticate(TLVUtil.unwrapDO(0x7C, c.data))
        else -> sw(0x6D00)
    }

    private fun select(c: CommandAPDU): ByteArray {
        if (c.p1 == 0x04) return if (c.data.contentEquals(APPLET)) OK else sw(0x6A82)
        selected = files[ByteBuffer.wrap(c.data).short.toInt() and 0xFFFF] ?: return sw(0x6A82)
        return OK
    }

    private fun readBinary(c: CommandAPDU): ByteArray {
        val file = selected ?: return sw(0x6986)
        // The offset takes all 15 bits of P1 and P2 together. A P1 with its top bit set, which ISO
        // 7816-4 treats as a short file identifier with P2 as the offset, is not handled that way
        // here.
        val offset = (c.p1 shl 8) or c.p2
        if (offset > file.size) return sw(0x6B00)
        return file.copyOfRange(offset, minOf(file.size, offset + c.ne)) + OK
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val kEnc = Util.deriveKey(bacKey.key, Util.ENC_MODE)
        val kMac = Util.deriveKey(bacKey.key, Util.MAC_MODE)
        val cryptogram = data.copyOf(32)
        if (data.size != 40 || !retailMac(kMac, cryptogram).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val plain = des(Cipher.DECRYPT_MODE, kEnc, cryptogram)
        val rndIfd = plain.copyOf(8)
        val rndIc = challenge ?: return sw(0x6985)
        if (!plain.copyOfRange(8, 16).contentEquals(rndIc)) return sw(0x6300)
        val kIc = ByteArray(16).also(random::nextBytes)
        val seed = ByteArray(16) { (plain[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        channel = SecureChannel(
            Util.deriveKey(seed, Util.ENC_MODE), Util.deriveKey(seed, Util.MAC_MODE),
            BACProtocol.computeSendSequenceCounter(rndIc, rndIfd), aes = false,
        )
        challenge = null
        val answer = des(Cipher.ENCRYPT_MODE, kEnc, rndIc + rndIfd + kIc)
        return answer + retailMac(kMac, answer) + OK
    }

    private fun setAt(data: ByteArray): ByteArray {
        if (can == null) return sw(0x6A80)
        val keyReference = readObjects(data)[0x83]?.firstOrNull()?.toInt()
        password = when (keyReference) {
            1 -> PACEKeySpec.createMRZKey(bacKey)
            2 -> PACEKeySpec.createCANKey(can)
            else -> return sw(0x6A88)
        }
        return OK
    }

    /** The four steps: encrypted nonce, mapping, key agreement, tokens. */
    private fun generalAuthenticate(data: ByteArray): ByteArray {
        val key = password ?: return sw(0x6985)
        val objects = readObjects(data)
        val static = PACEInfo.toParameterSpec(PARAM_ID) as ECParameterSpec
        val answer = when {
            objects.isEmpty() -> {
                nonce = ByteArray(16).also(random::nextBytes)
                val kPi = PACEProtocol.deriveStaticPACEKey(key, PACE_OID)
                0x80 to Util.getCipher("AES/CBC/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, kPi, IvParameterSpec(ByteArray(16)))
                }.doFinal(nonce)
            }
            0x81 in objects -> {
                val pair = generate(static)
                val shared = PACEGMWithECDHAgreement().apply { init(pair.private) }
                    .doPhase(PACEProtocol.decodePublicKeyFromSmartCard(objects.getValue(0x81), static))
                mapped = PACEProtocol.mapNonceGMWithECDH(nonce, shared, static)
                0x82 to PACEProtocol.encodePublicKeyForSmartCard(pair.public)
            }
            0x83 in objects -> {
                val params = mapped ?: return sw(0x6985)
                val pair = generate(params).also { chipKey = it.public }
                val theirs = PACEProtocol.decodePublicKeyFromSmartCard(objects.getValue(0x83), params)
                terminalKey = theirs
                val secret = KeyAgreement.getInstance("ECDH", Util.getBouncyCastleProvider()).apply {
                    init(pair.private)
                    doPhase(PACEProtocol.updateParameterSpec(theirs, pair.private), true)
                }.generateSecret()
                sessionKeys = Util.deriveKey(secret, "AES", 128, Util.ENC_MODE) to
                    Util.deriveKey(secret, "AES", 128, Util.MAC_MODE)
                0x84 to PACEProtocol.encodePublicKeyForSmartCard(pair.public)
            }
            0x85 in objects -> {
                val (enc, mac) = sessionKeys ?: return sw(0x6985)
                val mine = chipKey ?: return sw(0x6985)
                val expected = PACEProtocol.generateAuthenticationToken(PACE_OID, mac, mine)
                if (!expected.contentEquals(objects.getValue(0x85))) return sw(0x6300)
                channel = SecureChannel(enc, mac, 0L, aes = true)
                0x86 to PACEProtocol.generateAuthenticationToken(PACE_OID, mac, terminalKey)
            }
            else -> return sw(0x6A80)
        }
        return TLVUtil.wrapDO(0x7C, TLVUtil.wrapDO(answer.first, answer.second)) + OK
    }

    private fun generate(params: ECParameterSpec): KeyPair =
        KeyPairGenerator.getInstance("ECDH", Util.getBouncyCastleProvider()).apply { initialize(params) }.generateKeyPair()

    private fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun retailMac(key: SecretKey, data: ByteArray): ByteArray =
        Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))

    /** Secure messaging as JMRTD's wrappers speak it: DO87, DO97, DO99 and DO8E, with the SSC. */
    private class SecureChannel(
        private val encKey: SecretKey,
        private val macKey: SecretKey,
        private var ssc: Long,
        private val aes: Boolean,
    ) {
        private val block = if (aes) 16 else 8

        private fun counter(): ByteArray = ByteBuffer.allocate(block).putLong(block - 8, ssc).array()

        private fun cipher(mode: Int): Cipher {
            val iv = if (aes) Util.getCipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, encKey).doFinal(counter()) else ByteArray(8)
            return Util.getCipher(if (aes) "AES/CBC/NoPadding" else "DESede/CBC/NoPadding")
                .apply { init(mode, encKey, IvParameterSpec(iv)) }
        }

        private fun mac(data: ByteArray): ByteArray =
            Util.getMac(if (aes) "AESCMAC" else "ISO9797Alg3Mac", macKey).doFinal(Util.pad(counter() + data, block)).copyOf(8)

        /** Returns the plain command, or null when its MAC is wrong. */
        fun unwrap(command: CommandAPDU): CommandAPDU? {
            ssc++
            val objects = readObjects(command.data)
            val cryptogram = objects[0x87]?.let { TLVUtil.wrapDO(0x87, it) } ?: ByteArray(0)
            val expected = objects[0x97]?.let { TLVUtil.wrapDO(0x97, it) } ?: ByteArray(0)
            val header = byteArrayOf(command.cla.toByte(), command.ins.toByte(), command.p1.toByte(), command.p2.toByte())
            if (!mac(Util.pad(header, block) + cryptogram + expected).contentEquals(objects[0x8E])) return null
            val data = objects[0x87]?.let { Util.unpad(cipher(Cipher.DECRYPT_MODE).doFinal(it.copyOfRange(1, it.size))) }
            // DO97 holds Le, where 0 stands for 256.
            val ne = objects[0x97]?.let { le -> (le.last().toInt() and 0xFF).takeIf { it > 0 } ?: 256 } ?: 0
            return CommandAPDU(command.cla and 0x0C.inv(), command.ins, command.p1, command.p2, data ?: ByteArray(0), ne)
        }

        fun wrap(response: ByteArray): ByteArray {
            ssc++
            val data = response.copyOf(response.size - 2)
            val do87 = if (data.isEmpty()) ByteArray(0) else
                TLVUtil.wrapDO(0x87, byteArrayOf(1) + cipher(Cipher.ENCRYPT_MODE).doFinal(Util.pad(data, block)))
            val do99 = TLVUtil.wrapDO(0x99, response.copyOfRange(response.size - 2, response.size))
            return do87 + do99 + TLVUtil.wrapDO(0x8E, mac(do87 + do99)) + OK
        }
    }

    private companion object {
        val PACE_OID: String = PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128
        const val PARAM_ID = PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1
        val APPLET = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        val OK = sw(0x9000)

        fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        fun ByteArray.isOk() = this[size - 2] == 0x90.toByte() && this[size - 1] == 0.toByte()

        /** The data objects of a command, by tag. */
        fun readObjects(data: ByteArray): Map<Int, ByteArray> {
            val input = TLVInputStream(data.inputStream())
            return buildMap {
                while (input.available() > 0) {
                    val tag = input.readTag()
                    input.readLength()
                    put(tag, input.readValue())
                }
            }
        }
    }
}
