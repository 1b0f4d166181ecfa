package com.draririo.albizia.util;

/**
 * Class for escaping and unescaping some character in XML string.
 */
public class XMLEscape {
	/**
	 * @param st
	 * @return the escaped text
	 */
	public static String toXML(String st) {
		StringBuffer xmlString = new StringBuffer("");
		char curCar = ' ';

		// A null input throws NullPointerException.
		for (int i = 0; i < st.length(); i++) {
			curCar = st.charAt(i);
			switch (curCar) {
			case '<':
				xmlString.append("&lt;");
				break;
			case '>':
				xmlString.append("&gt;");
				break;
			case '\"':
				xmlString.append("&quot;");
				break;
			case '&':
				xmlString.append("&amp;");
				break;
			case '\'':
				xmlString.append("&apos;");
				break;
			// A colon is also written as a numeric character reference.
			case ':':
				xmlString.append("&#x003A;");
				break;
			case '\t':
				xmlString.append("&#9;");
				break;
			case '\n':
				xmlString.append("&#10;");
				break;
			case '\r':
				// A CR followed by LF is dropped, so CRLF becomes "&#10;". A CR at the very end of
				// the string is dropped as well.
				if (i < (st.length() - 1) && st.charAt(i + 1) != '\n') {
					xmlString.append("&#13;");
				}
				break;
			default:
				xmlString.append(curCar);
			}
		}
		return xmlString.toString();
	}
	
	/**
	 * @param st
	 * @return the unescaped text
	 */
	public static String fromXML(String st) {
		if (st == null || st.isEmpty()) {
			return "";
		}
		int lengh = st.length();
		StringBuilder result = new StringBuilder(lengh);
		int i = 0;
		for (; i < lengh; i++) {
			char txt = st.charAt(i);
			// Only an '&' with at least three characters after it is decoded. Otherwise it is
			// copied as it is.
			if(txt =='&' && i<lengh-3){
				int nextSemiColumnIdx=-1;
				boolean anotherAndfound=false;
				// Scanning stops at the first ';'. If another '&' comes first, the text up to it
				// is copied literally and the loop resumes at that '&'.
				for(int j=i+1;j<lengh && nextSemiColumnIdx==-1 && !anotherAndfound;j++){
					char newtxt=st.charAt(j);
					if(newtxt==';')nextSemiColumnIdx=j;
					else if(newtxt=='&'){
						anotherAndfound=true;
						result.append(st.substring(i,j));
						i=j-1; //will be incremented by for-loop
					}
				}
				if(!anotherAndfound){
					if(nextSemiColumnIdx!=-1){
						String xmlCode=st.substring(i+1,nextSemiColumnIdx);
						boolean okCode=appendXMLCode(result,xmlCode);
						// Unknown names or unreadable numbers are kept verbatim, with their '&'
						// and ';'.
						if(!okCode){
							result.append('&');
							result.append(xmlCode);
							result.append(';');
						}
						i=nextSemiColumnIdx;
					}else{
						result.append('&');
					}
				}
			}  else if (txt == '\t')
				result.append("");
			else
				result.append(txt);
		}

		for (int k = i; k < lengh; k++) {
			result.append(st.charAt(k));
		}
		return result.toString();
	}
	
	/**
	 * Convert XML code to it ASCII char representation
	 * @param result
	 * @param xmlCode
	 * @return true if successfully converted
	 */
	private static boolean appendXMLCode(StringBuilder result, String xmlCode) {
		boolean ok=true;
		if(xmlCode.equals("lt")){
			result.append("<");
		}else if(xmlCode.equals("gt")){
			result.append(">");
		}else if(xmlCode.equals("apos")){
			result.append("'");
		}else if(xmlCode.equals("quot")){
			result.append("\"");
		}else if(xmlCode.equals("amp")){
			result.append("&");
		}else if(xmlCode.startsWith("#")){
			try{
				// "#x" is read as hex, anything else after '#' as decimal. A bare "#" or a bad
				// number ends in the catch.
				boolean hexa=xmlCode.charAt(1)=='x';
				int unicode=Integer.parseInt(xmlCode.substring(hexa?2:1), hexa?16:10);
				result.append(Character.toString(unicode));
			}catch (Exception e) {
				ok=false;
			}
		}else{
			ok=false;
		}
		return ok;
	}
}
