/*
 * Makes the signature file of a pass. It loads a PKCS#12 keystore from the assets and takes the
 * private key and certificate under its first alias. It then signs the manifest's bytes with
 * SHA256withRSA and writes the encoded CMS result to signaturePath. Failures from the keystore,
 * the signer and the file streams reach the caller as exceptions, and both streams are closed in
 * finally blocks.
 */
package com.selreren.pkpass.utils;

import android.content.Context;

import com.selreren.pkpass.utils.helper.DirectoryHelper;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Signs a pass: a detached PKCS#7 (CMS) signature of manifest.json in DER, made with the key and
 * certificate of the PKCS#12 file in the app's assets.
 */
public class PKCS7Signer {

    private static final String KEYSTORE_FILE = "certificate.p12";
    private static final String KEYSTORE_PASSWORD = "pkpass123";

    public static void generateSignature(Context context, String manifestPath, String signaturePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = context.getAssets().open(KEYSTORE_FILE);
        try {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        // Only the first alias is used; an empty keystore makes nextElement throw
        // NoSuchElementException.
        String alias = keyStore.aliases().nextElement();
        // The key entry is opened with the same password as the store.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, KEYSTORE_PASSWORD.toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key);
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
        // The signer certificate is carried inside the signature, so a verifier can check it from
        // the signature file alone.
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));

        // The manifest is read as text and re-encoded as UTF-8 bytes. If the file can't be read,
        // readAllText gives an empty string, and empty content is signed.
        byte[] manifest = DirectoryHelper.readAllText(new File(manifestPath)).getBytes("UTF-8");
        // false leaves the content out of the signature, so the manifest must stay a separate file
        // next to it.
        CMSSignedData signature = generator.generate(new CMSProcessableByteArray(manifest), false);
        OutputStream out = new FileOutputStream(signaturePath);
        try {
            out.write(signature.getEncoded());
        } finally {
            out.close();
        }
    }
}
