/*
 * Queries SES for the verification status of one or more identities and returns a map from
 * identity to status. Identities are added as numbered query parameters before call, which sends
 * with retry, validates the result, and reads the entries under the first VerificationAttributes
 * element.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Looks up the verification status of SES identities, returned as a map of identity to status.
 */
public class GetIdentityVerificationAttributes extends SESRequest {
	private int identityCount = 0;
	public GetIdentityVerificationAttributes( Signer signer ) {
		super( signer );
		setQueryParam("Action", "GetIdentityVerificationAttributes" );
	}

	public GetIdentityVerificationAttributes( Signer signer, String... identities ) {
		this( signer );
		for( String identity : identities ) addIdentity( identity );
	}

	public GetIdentityVerificationAttributes addIdentity(String identity) {
		// Numbering starts at 1, so two identities become Identities.member.1 and
		// Identities.member.2.
		++identityCount;
		setQueryParam("Identities.member." + identityCount, identity );
		return this;
	}
	
	public Map<String,String> call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();

		Node verificationAttributes = awsResult.getDocument().getElementsByTagName( "VerificationAttributes" ).item( 0 );
		if( verificationAttributes == null ) return Collections.emptyMap(); // no results
		NodeList nodeList = verificationAttributes.getChildNodes();
		Map<String,String> results = new HashMap<>( nodeList.getLength() );
		for( int n = 0; n < nodeList.getLength(); n++ ) {
			Node node = nodeList.item( n );
			// Only element children are entries, so whitespace text nodes between them are
			// skipped; a repeated key keeps the last status read.
			if( node instanceof Element ) {
				Element entry = (Element) node;
				String key = DomUtils.getChildText( entry, "key" );
				String value = DomUtils.getRecursiveChildText( entry, "VerificationStatus" );
				results.put( key, value );
			}
		}
		return results;
	}
}
