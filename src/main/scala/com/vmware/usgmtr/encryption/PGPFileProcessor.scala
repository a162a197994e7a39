package com.vmware.usgmtr.encryption

import java.io.{BufferedOutputStream, File, FileInputStream, FileOutputStream}
import java.security.SecureRandom

import scala.collection.JavaConverters._

import org.bouncycastle.bcpg.{ArmoredOutputStream, CompressionAlgorithmTags, SymmetricKeyAlgorithmTags}
import org.bouncycastle.openpgp._
import org.bouncycastle.openpgp.operator.bc.{BcKeyFingerprintCalculator, BcPGPDataEncryptorBuilder, BcPublicKeyKeyEncryptionMethodGenerator}

/**
 * OpenPGP encryption of one file for the holder of a public key (the automatic reports sent to
 * the maker). encrypt() writes the input file, compressed, as an integrity-protected AES-256
 * message to the output file, ASCII-armored when asked, for the encryption key in the public-key
 * file (armored or binary; a subkey before the primary key). A missing file or key throws.
 */
class PGPFileProcessor {
  private var publicKeyFileName: String = _
  private var inputFileName: String = _
  private var outputFileName: String = _
  private var asciiArmored = false

  def setPublicKeyFileName(name: String): Unit = publicKeyFileName = name
  def setInputFileName(name: String): Unit = inputFileName = name
  def setOutputFileName(name: String): Unit = outputFileName = name
  def setAsciiArmored(armored: Boolean): Unit = asciiArmored = armored

  def encrypt(): Unit = {
    val generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
      .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom))
    generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey))
    val file = new BufferedOutputStream(new FileOutputStream(outputFileName))
    val out = if (asciiArmored) new ArmoredOutputStream(file) else file
    try {
      val encrypted = generator.open(out, new Array[Byte](1 << 16))
      val compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP)
      PGPUtil.writeFileToLiteralData(compressor.open(encrypted), PGPLiteralData.BINARY, new File(inputFileName))
      compressor.close()
      encrypted.close()
    } finally {
      out.close() // the armour's footer
      file.close()
    }
  }

  private def encryptionKey: PGPPublicKey = {
    val in = PGPUtil.getDecoderStream(new FileInputStream(publicKeyFileName))
    try {
      val keys = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator).getKeyRings.asScala
        .flatMap(_.getPublicKeys.asScala).filter(_.isEncryptionKey).toList
      keys.sortBy(_.isMasterKey).headOption.getOrElse(throw new PGPException(s"$publicKeyFileName holds no encryption key"))
    } finally in.close()
  }
}
