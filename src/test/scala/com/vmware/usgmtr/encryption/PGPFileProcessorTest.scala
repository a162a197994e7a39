/*
 * Round-trips a report through PGPFileProcessor. It makes a fresh RSA key pair, writes its armored
 * public key ring to a temporary file, and has the processor encrypt a temporary TSV file for that
 * key. It then decrypts the output with Bouncy Castle and the private key, checking armor, key id,
 * compression, content and integrity.
 */
package com.vmware.usgmtr.encryption

import java.io.{File, FileInputStream, FileOutputStream}
import java.math.BigInteger
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Date

import org.apache.commons.io.IOUtils
import org.bouncycastle.bcpg.{ArmoredOutputStream, HashAlgorithmTags, PublicKeyAlgorithmTags}
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp._
import org.bouncycastle.openpgp.operator.bc._
import org.junit.Assert._
import org.junit.Test

class PGPFileProcessorTest {
  @Test def aReportEncryptedForThePublicKeyDecryptsWithItsPrivateKey(): Unit = {
    val gen = new RSAKeyPairGenerator
    // Public exponent 65537, a 2048-bit modulus, and certainty 80 for the prime tests.
    gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom, 2048, 80))
    val recipient = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, gen.generateKeyPair, new Date)
    val publicKey = File.createTempFile("public", ".asc")
    val armor = new ArmoredOutputStream(new FileOutputStream(publicKey))
    // Only the public ring is encoded, so the secret-key encryptor can be null; the private key
    // stays in recipient for decryption.
    new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, recipient, "reports <reports@localhost>",
      new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
      new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null)
      .generatePublicKeyRing.encode(armor)
    armor.close()

    val report = File.createTempFile("Monthly Usage", ".tsv")
    val text = "vCenter\tGB-hours\nvc-1\t123.5\n" * 1000
    Files.write(report.toPath, text.getBytes("UTF-8"))
    val encrypted = new File(report.getPath + "-encrypted")
    val p = new PGPFileProcessor
    p.setPublicKeyFileName(publicKey.getPath)
    p.setAsciiArmored(true)
    p.setInputFileName(report.getPath)
    p.setOutputFileName(encrypted.getPath)
    p.encrypt()

    assertTrue(new String(Files.readAllBytes(encrypted.toPath), "US-ASCII").startsWith("-----BEGIN PGP MESSAGE-----"))
    val in = PGPUtil.getDecoderStream(new FileInputStream(encrypted))
    try {
      // The first object must be an encrypted-data list whose first entry is public-key encrypted;
      // any other layout fails the casts with ClassCastException.
      val data = new PGPObjectFactory(in, new BcKeyFingerprintCalculator).nextObject
        .asInstanceOf[PGPEncryptedDataList].get(0).asInstanceOf[PGPPublicKeyEncryptedData]
      assertEquals(recipient.getKeyID, data.getKeyID)
      val clear = new PGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(recipient.getPrivateKey)),
        new BcKeyFingerprintCalculator)
      // The decrypted stream must hold compressed data that wraps the literal data.
      val literal = new PGPObjectFactory(clear.nextObject.asInstanceOf[PGPCompressedData].getDataStream,
        new BcKeyFingerprintCalculator).nextObject.asInstanceOf[PGPLiteralData]
      assertEquals(text, new String(IOUtils.toByteArray(literal.getInputStream), "UTF-8"))
      // verify runs only after the literal stream has been read to its end, because the integrity
      // check covers the whole decrypted stream.
      assertTrue(data.isIntegrityProtected && data.verify())
    } finally in.close()
  }
}
