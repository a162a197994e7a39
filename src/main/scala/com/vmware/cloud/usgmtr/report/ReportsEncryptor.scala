package com.vmware.cloud.usgmtr.report

import java.io.File

import org.apache.directory.shared.ldap.model.cursor.Tuple

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.usgmtr.encryption.PGPFileProcessor

object ReportsEncryptor extends Loggable
{
    /**
     * Iterates over reportFileNames, encrypts each of them and returns list with 
     * encrypted report file names
     * @param reportFileNames List of the report file names, which have to be encrypted
     * @return List of the encrypted report file names
     */
    def encryptReports(reportFileNames: List[Tuple[String, String]]): List[Tuple[String, String]] =
    {
        val encryptProcessor = new PGPFileProcessor
        val filePath: String = InitParams.autoReportingEncryptionKeyLocation
        val file: File = new File(filePath)
        // A missing key file, or a path that is not a regular file, returns the input list
        // unchanged, so callers get the plaintext report paths back.
        if (filePath == null || filePath.isEmpty || (!file.exists || !file.isFile)) {
            logWarn("Encryption key file path is not configured. The reports won't be encrypted.")
            reportFileNames
        } else {
            encryptProcessor.setPublicKeyFileName(filePath)
            encryptProcessor.setAsciiArmored(true)
            var result = List[Tuple[String, String]]()
            // The one processor is reused; each pass overwrites its input and output names. An
            // exception from encrypt() escapes and drops every result built so far.
            reportFileNames.foreach{ t =>
                    encryptProcessor.setInputFileName(t.getValue)
                    val outFilePath = t.getValue + "-encrypted"
                    encryptProcessor.setOutputFileName(outFilePath)
                    encryptProcessor.encrypt()
                    // Prepending reverses the order: input (a, b) returns (b-encrypted,
                    // a-encrypted), each keeping its original key.
                    result = new Tuple(t.getKey, outFilePath) :: result
            }
            result
        }
    }
}
