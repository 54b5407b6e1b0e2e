package com.pelvivio.aps.onsite.util;

/**
 * Helper to retrieve parts of the name (first and last name) from participant name.  
 *
 */
public class RegistrationNameParser {

	public final static int NAME_PART_MIDDLE_NAME = 2;
	public final static int NAME_PART_FIRST_NAME = 1;
	public final static int NAME_PART_LAST_NAME = 3;
	
	public String getNamePartFromParticipantName(int namePart, String participantName){
		String namePartString;
		
		//first initialize namePartString to empty string, so empty case is handled same way
		namePartString = "";
		if(participantName == null 
				|| "".equals(participantName)){
			return namePartString;
		}
		
		// The limit of 2 keeps anything after the first ", " in the first name. "Last, First, X"
		// gives last "Last" and first "First, X". "Last,First" without a space yields only a last
		// name.
		String[] partnerNameParts = participantName.split(", ", 2);
		// A non-empty input always gives at least one part. A middle-name request returns "".
		if(namePart == NAME_PART_LAST_NAME && partnerNameParts.length >= 1){
			namePartString = partnerNameParts[0].trim();
		}
		else if (namePart == NAME_PART_FIRST_NAME && partnerNameParts.length == 2){
			namePartString = partnerNameParts[1].trim();
		}
		
		return namePartString;
	}
}
