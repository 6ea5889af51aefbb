/*
 * Wraps the token helper for the HTTP handlers. initsign configures the PKCS#11 provider for the
 * token plugged in, logs in and keeps the result. Every signing method first passes checkLogin,
 * which needs that login and rechecks the request's certificate details. signPdf prepares the
 * PDF's signature appearance, hashes the bytes it returns with SHA-256, has the token sign the
 * hash and attaches the PKCS#7 through the same PdfSigner. The kept login result is also what
 * StatusService reports.
 */
package com.torvenor.offlinesign.service;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.helper.Pksc11Helper;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.helper.pdf.PdfStringSearcher;
import com.torvenor.offlinesign.http.request.SignDataRequest;
import com.torvenor.offlinesign.http.request.SignHashRequest;
import com.torvenor.offlinesign.http.request.SignPdfRequest;
import com.torvenor.offlinesign.http.response.SignHashResponse;
import com.torvenor.offlinesign.http.response.SignPdfResponse;
import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.RectCoordinates;
import com.torvenor.offlinesign.models.SignatureLocation;
import com.torvenor.offlinesign.models.enums.SignDisplayOnPage;
import com.torvenor.offlinesign.utils.PdfSigner;
import com.torvenor.offlinesign.utils.SignUtil;
import com.torvenor.offlinesign.utils.SmartCardUtil;

import java.security.MessageDigest;
import java.security.Security;

/**
 * Token login (/init) and the three kinds of signing, each after the login has been checked
 * against the token plugged in.
 */
public class SignService {
	private static SignService signServiceInstance = new SignService();
	private static LoggingService loggingService = LoggingService.getInstance();

	/**
	 * Result of the last initsign; shown in the status report while the helper reports its init
	 * done.
	 */
	private InitResponse initResponse;

	public static SignService getSignServiceInstance() {
		return signServiceInstance;
	}

	public InitResponse initsign() throws Exception {
		// Without a token, nothing is installed or configured.
		if (SmartCardUtil.getProviderName() == null) {
			throw new SignException(SignErrorCodes.NO_DEVICE_CONNECTED);
		}
		Pksc11Config config = new InstallationHelper().initialise();
		Pksc11Helper pksc11Helper = Pksc11Helper.getPksc11HelperInstance();
		if (!pksc11Helper.isInitDone() && pksc11Helper.isRemoveProvider()) {
			// A new login configures a new provider under the same name, which replaces the old one.
			Security.removeProvider(pksc11Helper.getProviderName());
		}
		// Here init gets null, whereas checkLogin passes the certificate details from the request.
		initResponse = pksc11Helper.setAndGetpksc11Config(config.getLibraryPath(), config.getProviderName()).init(null);
		return initResponse;
	}

	public SignHashResponse signHash(SignHashRequest request) throws Exception {
		// checkLogin runs before the token signs anything.
		return pkcs7Response(checkLogin(request.getCertificateDetails()).signHash(request));
	}

	public SignHashResponse signData(SignDataRequest request) throws Exception {
		return pkcs7Response(checkLogin(request.getCertificateDetails()).signData(request));
	}

	/**
	 * Both signHash and signData return the token's PKCS#7 bytes, Base64 encoded into the same
	 * response type.
	 */
	private SignHashResponse pkcs7Response(byte[] pkcs7) throws Exception {
		SignHashResponse response = new SignHashResponse();
		response.setPkcs7Response(SignUtil.encodeBytes(pkcs7));
		loggingService.log("Signed with the token");
		return response;
	}

	public SignPdfResponse signPdf(SignPdfRequest request) throws Exception {
		Pksc11Helper pksc11Helper = checkLogin(request.getCertificateDetails());
		Integer pageNo = request.getPageNo();
		RectCoordinates coordinates = request.getCoordinates();
		// The placeholder text is searched only for CUSTOM display without coordinates. Given
		// coordinates are used as they stand, with the request's page number.
		if (request.getDisplayOnPage() == SignDisplayOnPage.CUSTOM && coordinates == null) {
			SignatureLocation signatureLocation = new PdfStringSearcher(request.getPdf(),
					request.getSignaturePlaceHolder()).getSignatureLocation();
			// No occurrence of the placeholder ends the request before any signing.
			if (signatureLocation == null) {
				throw new SignException(SignErrorCodes.SIGNATURE_PLACE_HOLDER_NOT_FOUND);
			}
			pageNo = signatureLocation.getPageNo();
			coordinates = signatureLocation.getRectCoordinates();
		}
		PdfSigner pdfSigner = new PdfSigner();
		byte[] rangeBytes = pdfSigner.createAppereanceAndGetStream(SignUtil.convertEncodedStringToByteArray(request.getPdf()),
				pksc11Helper.getNameOnCert(), request.getReason(), request.getLocation(), request.getDisplayOnPage(),
				pageNo, coordinates);
		SignHashRequest signHashRequest = new SignHashRequest();
		// The hash is the Base64 of the 32-byte SHA-256 digest, the form SignHashRequest expects.
		// The request carries no certificate details because the login was checked at the start.
		signHashRequest.setHash(SignUtil.encodeBytes(MessageDigest.getInstance("SHA-256").digest(rangeBytes)));
		String pkcs7 = SignUtil.encodeBytes(pksc11Helper.signHash(signHashRequest));
		SignPdfResponse response = new SignPdfResponse();
		// attachCert must run on the PdfSigner that produced the hashed bytes.
		response.setPdf(SignUtil.encodeBytes(pdfSigner.attachCert(pkcs7).toByteArray()));
		loggingService.log("PDF signed");
		return response;
	}

	/**
	 * Checks that the certificate of the login is still on the token and meets the request's
	 * certificate checks.
	 */
	private Pksc11Helper checkLogin(InitResponse certificateDetails) throws Exception {
		if (certificateDetails == null) {
			throw new SignException(SignErrorCodes.CERTIFICATE_DETAILS_MISSING);
		}
		Pksc11Helper pksc11Helper = Pksc11Helper.getPksc11HelperInstance();
		if (!pksc11Helper.isInitDone()) {
			throw new SignException(SignErrorCodes.INIT_NOT_DONE);
		}
		pksc11Helper.init(certificateDetails);
		return pksc11Helper;
	}

	public InitResponse getInitResponse() {
		return initResponse;
	}
}
