/*
 * Turns a contact into vCard 3.0 text and reads that text back, with the file contents encrypted
 * per user. exportVCard loads ContactDetails, has the write methods append photo, name, birthday,
 * phone and email lines to a buffer, encrypts the text with LocalCrypto under the given authority
 * id, and writes it to a media path that it returns. importVCard reads a file, decrypts it with
 * the current session user's id, and passes each line to parseLine, which dispatches by prefix to
 * parse methods that fill a new ContactDetails; a blank display name is then filled in. The TYPE
 * strings written by the writers largely match the ones the parsers recognise, so a change on one
 * side usually needs the same change on the other.
 */
package app.chat.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactName;
import app.contacts.PhoneNumber2;
import app.crypto2.LocalCrypto;
import app.util.Logger;
import app.message.secure.MediaPaths;

public class VCardCodec {
	/**
	 * Appended after every written line. When BufferedReader reads this back, the lone carriage
	 * return and the following CRLF each end a line, so an empty line follows each real one; empty
	 * lines match no prefix in parseLine and are ignored.
	 */
	public String lineSeparator = "\r\r\n";

    public boolean includeImages=false;
    /**
     * Filled by parseLine when an IMAGE line is read during import; it keeps the last decoded
     * image.
     */
    public byte[] imageBytes=null;
    public byte[] rawBytes = null;
	public StringBuffer buffer;

	public VCardCodec() {
		buffer = new StringBuffer();
	}
	
	/**
	 * Only events with type code 3 and a non-empty value are written, as BDAY lines whose value
	 * follows the 16-character prefix that parseBirthday strips.
	 */
	public final void writeBirthday(ContactDetails details,StringBuffer buffer)
	{
		for(PhoneNumber2 item:details.events)
		{
			if((3==item.typeCode)&&(!("".equals(item.number))))
			{
				buffer.append("BDAY;");
                buffer.append("value=date:");
                buffer.append(item.number);
                buffer.append(lineSeparator);
			}
		}
	}
	public final void writeExtras()
	{
		
	}
	public final void writeEmails(ContactDetails details,StringBuffer buffer)
	{
		for(PhoneNumber2 viewItem:details.emails)
		{
			
			// Entries with a type code of 0 or below are skipped entirely. Code 3 and any unknown
			// positive code both come out as TYPE=other.
			if(viewItem.typeCode>0)
			{
				
				buffer.append("EMAIL;");
	            switch (viewItem.typeCode)
	            {
			            case 1: buffer.append("TYPE=home:"); break;
			            case 2: buffer.append("TYPE=work:"); break;
			            case 3: buffer.append("TYPE=other:"); break;
			            default: buffer.append("TYPE=other:"); break;
	            }
	            buffer.append(viewItem.number);
	            buffer.append(lineSeparator);
			}
		}
		
	}
	public final void writeAddresses(ContactDetails details,StringBuffer buffer)
	{
	
	}
    public final void writePhoto(ContactDetails details,StringBuffer buffer,Context context)
    {
    	byte[] photo = details.loadPhotoBytes(context);
    	if(null!=photo)
    	{
    		buffer.append("IMAGE:");
    		// Base64.DEFAULT inserts line breaks, and those are stripped so that the whole image
    		// stays on one IMAGE line.
    		buffer.append(Base64.encodeToString(photo, Base64.DEFAULT).replaceAll("\n",""));
    		buffer.append(lineSeparator);
    	}
    }
    public final void writeName(ContactDetails details,StringBuffer buffer)
    {
    	ContactName contactName = details.name;
    	String firstName;
    	String familyName;
    	String middleName;
    	String title;
    	String suffix;
    	String nickName;
    	
        // The N line carries the contact's familyName in the first field and the given name, or
        // the display name when the given name is empty, in the second; parseName reads them back
        // in that same order.
        firstName = contactName.familyName;
        // an empty given name falls back to the display name
        familyName = "".equals(contactName.givenName)?details.displayName:contactName.givenName;
        middleName = contactName.middleName;
        title = contactName.prefix;
        
        suffix = contactName.suffix;
        
        buffer.append("N:");
        buffer.append(firstName);
        buffer.append(";");
        buffer.append(familyName);
        buffer.append(";");
        buffer.append(middleName);
        buffer.append(";");
        buffer.append(title);
        buffer.append(";");
        
        buffer.append(suffix);
        buffer.append(";");
        buffer.append(lineSeparator);
        buffer.append("FN:");
        buffer.append(title);
        buffer.append(" ");
        buffer.append(familyName);
        buffer.append(" ");
        buffer.append(middleName);
        buffer.append(" ");
        buffer.append(firstName);
        buffer.append(" ");
        buffer.append(suffix);
        buffer.append(" ");
        buffer.append(lineSeparator);
        // The display name is always written as NICKNAME, and parseNickname restores it into
        // displayName on import.
        nickName =  details.displayName;
        buffer.append("NICKNAME:");
        buffer.append(nickName);
        buffer.append(lineSeparator);
    }
    public final void writeTelephones(ContactDetails details,StringBuffer buffer)
    {
		for(PhoneNumber2 viewItem:details.numbers)
		{
			// Unlike emails, type code 0 is written here. Codes 8, 9, 11, 14, 19 and 20 append no
			// TYPE, which gives a bare line such as TEL;555, and parseTelephone maps such a line
			// to type 7.
			if(viewItem.typeCode>=0)
			{
				buffer.append("TEL;");
				switch(viewItem.typeCode)
				{
					case 1: buffer.append("TYPE=home,VOICE:"); break;
		            case 2: buffer.append("TYPE=mobile:"); break;
		            case 3: buffer.append("TYPE=work,VOICE:"); break;
		            case 4: buffer.append("TYPE=work fax:"); break;
		            case 5: buffer.append("TYPE=home fax:"); break;
		            case 6: buffer.append("TYPE=pager:"); break;
		            case 7: buffer.append("TYPE=other,VOICE:"); break;
		            case 10: buffer.append("TYPE=main:"); break;
		            case 11: 
		            case 9:
		            case 8:break;
		            
		            case 14: 
		            case 19:
		            case 20:break;
		            default: buffer.append("TYPE=other,VOICE:"); break;
				}
                buffer.append(viewItem.number);
                buffer.append(lineSeparator);
			}
		}
    }
    
    public String exportVCard(Contact contact, Context context,int authorityId) throws IOException
    {
    	// This local buffer receives the whole card, rather than the buffer field.
    	StringBuffer buffer = new StringBuffer();
    	
        buffer.append("BEGIN:VCARD");
        buffer.append(lineSeparator);
        buffer.append("VERSION:3.0");
        buffer.append(lineSeparator);
        
        ContactDetails details = new ContactDetails(contact.contactId,contact.local,context);
        writePhoto(details,buffer,context);
        writeName(details,buffer);
		writeBirthday(details,buffer);
        writeTelephones(details,buffer);
        writeEmails(details,buffer);
        writeAddresses(details,buffer);
        writeExtras();
        
        buffer.append("END:VCARD");
        MediaPaths mediaPaths = new MediaPaths();
        mediaPaths.prepareLocalPath();
        String path = mediaPaths.bigFilePath;
        FileOutputStream stream = new FileOutputStream(path);
        LocalCrypto crypto = new LocalCrypto();
		// Encryption is keyed by authorityId, and importVCard decrypts with the current session
		// user's id, so the file only reads back when the two ids agree.
		byte[] bytes = crypto.encryptBytes(buffer.toString().getBytes(), authorityId);
		stream.write(bytes);
		stream.flush();
		stream.close();
		return path;
    }

	
	//IMPORTING VCard
	
    public final void fillDisplayName(ContactDetails details)
    {
    	if(details.displayName==null||"".equals(details.displayName.trim()))
    	{
    		// For example, family "Doe", middle "" and given "John" join to "Doe  John", and
    		// collapsing the whitespace then gives "Doe John".
    		details.displayName = (details.name.familyName + " " + details.name.middleName + " " + details.name.givenName).replaceAll("\\s+", " ").trim();
    	}
    }
    public final void parseBirthday(String line, ContactDetails details)
    {
    	//By default it will be Birth day
    	
    	String birthday = line.substring(16, line.length());
    	PhoneNumber2 item  = new PhoneNumber2();
    	item.category = 5;
    	item.typeCode = 3;
    	item.number = birthday;
    	details.items.add(item);
    }
    public final void parseLine(String line,ContactDetails details,Context context)
    {
    	// Each branch requires the prefix at position 0, and the else-if order decides which
    	// branch a line takes. NICKNAME does not start with N:, so it reaches its own branch;
    	// lines that match no prefix are ignored.
    	if(line.indexOf("IMAGE:")==0)
    	{
			if(line.contains("IMAGE:"))
			{
				String image = line.substring(5, line.length());
				imageBytes = Base64.decode(image,Base64.DEFAULT);
			}
    	}
    	else if(line.indexOf("N:")==0)
    	{
			if(line.contains("N:"))
			{
				parseName(line, details);
			}
    	}
    	else if(line.indexOf("NICKNAME:")==0)
    	{
			if(line.contains("NICKNAME:"))
			{
				parseNickname(line, details);
			}
    	}
    	else if(line.indexOf("BDAY;")==0)
    	{
			if(line.contains("BDAY;"))
			{
				
				parseBirthday(line, details);
			}
    	}
    	else if(line.indexOf("TEL;")==0)
    	{
			if(line.contains("TEL;"))
			{
				parseTelephone(line, details);
			}
    	}
    	else if(line.indexOf("EMAIL;")==0)
    	{
			if(line.contains("EMAIL;"))
			{
				parseEmail(line, details);
			}
    	}
    	
    }
    public final void parseEmail(String line,ContactDetails details)
    {
    	String tempString = line.substring(6,line.length());
    	
    	int tempCounter = tempString.indexOf(":");
    	String type = tempString.substring(0,tempCounter+1);
    	
    	PhoneNumber2 email = new PhoneNumber2();
    	email.category = 1;
    	if("TYPE=home:".equals(type))
    	{
    		email.typeCode = 1;
    	}
    	else if("TYPE=work:".equals(type))
    	{
    		email.typeCode = 2;
    	}
    	else if("TYPE=other:".equals(type))
    	{
    		email.typeCode = 3;
    	}
    	
    	String data = line.substring("EMAIL;".length()+tempCounter+1,line.length());
    	email.number = data;
    	details.items.add(email);
    }
    public final void parseName(String line, ContactDetails details)
    {
		String nameLine = line.substring(2, line.length());
		// Putting a space before each semicolon keeps empty fields, because split drops only
		// trailing empty strings. For example, Doe;John;;;; becomes five parts that trim to Doe,
		// John and three empty strings; without the spaces it gives only two.
		nameLine = nameLine.replaceAll(";", " ;");
		String[] nameParts = nameLine.split(";");
		
    	// Only the first five parts are used: family, given, middle, prefix and suffix. Any
    	// further parts are ignored, and any fields that are missing keep their previous values.
    	for(int x = 0;x<nameParts.length;x++)
    	{
    		if(x==0)
    		{
    			details.name.familyName = nameParts[0].trim();
    		}
    		else if(x==1)
    		{
    			details.name.givenName = nameParts[1].trim();
    		}
    		else if(x==2)
    		{
    			details.name.middleName = nameParts[2].trim();
    		}
    		else if(x==3)
    		{
    			details.name.prefix = nameParts[3].trim();
    		}
    		else if(x==4)
    		{
    			details.name.suffix = nameParts[4].trim();
    		}
    	}
    }
    public final void parseNickname(String line, ContactDetails details)
    {
    	String nickname = line.substring(9, line.length());
    	details.displayName = nickname;
    }
    public final void parseTelephone(String line, ContactDetails details)
    {
    	
    	String tempString = line.substring(4,line.length());
    	// If the line has no colon, tempCounter is -1, so the type is the empty string, which
    	// falls to type 7, and the number starts right after TEL;.
    	int tempCounter = tempString.indexOf(":");
    	String type = tempString.substring(0,tempCounter+1);
    	
    	PhoneNumber2 phone = new PhoneNumber2();
    	phone.category = 0;
    	
    	// Any type string that is not recognised, including the empty one, becomes type 7, the
    	// same code used for other,VOICE.
    	if("TYPE=mobile:".equals(type))
    	{
    		phone.typeCode = 2;
    	}
    	else if("TYPE=home,VOICE:".equals(type))
    	{
    		phone.typeCode = 1;
    	}
    	else if("TYPE=work,VOICE:".equals(type))
    	{
    		phone.typeCode = 3;
    	}
    	else if("TYPE=home fax:".equals(type))
    	{
    		phone.typeCode = 5;
    	}
    	else if("TYPE=work fax:".equals(type))
    	{
    		phone.typeCode = 4;
    	}
    	else if("TYPE=other,VOICE:".equals(type))
    	{
    		phone.typeCode = 7;
    	}
    	else if("TYPE=main:".equals(type))
    	{
    		phone.typeCode = 10;
    	}
    	else if("TYPE=pager:".equals(type))
    	{
    		phone.typeCode = 6;
    	}
    	else
    	{
    		phone.typeCode = 7;
    	}
    	
    	String data = line.substring("TEL;".length()+tempCounter+1,line.length());
    	phone.number = data;
    	details.items.add(phone);
    }
    
	public ContactDetails importVCard(String fileName,Context context) throws IOException
 {
		// Decryption always uses the logged-in user's id, not an id stored in the file.
		int authorityId = UserSession.getInstance().getCurrentUserId();
		LocalCrypto localCrypto = new LocalCrypto();
		byte[] bytes = readFileBytes(fileName);
		bytes = localCrypto.decryptBytes(bytes, authorityId);
		
		// A null result from decryptBytes is treated as a failed decrypt; it is logged and the
		// import returns null instead of a ContactDetails.
		if(bytes==null)
		{
			Logger.logInfo("Vcard decrypt Failed", "Img Decrypt Null  authorityId = "+authorityId);
			return null;
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		BufferedReader reader = new BufferedReader (new InputStreamReader(byteStream,"UTF-8"));
		ContactDetails details = new ContactDetails();
		String line;
		while((line=reader.readLine())!=null)
		{
			parseLine(line,details,context);
		}
		// This runs after every line has been parsed, so it only takes effect when no non-blank
		// NICKNAME line was found.
		fillDisplayName(details);
		reader.close();
		return details;
    }
	/**
	 * Reads the whole file into memory in 1024-byte chunks and returns its bytes unchanged.
	 */
	public final byte[] readFileBytes(String fileName) throws IOException
	{
		BufferedInputStream file = new BufferedInputStream(new FileInputStream(fileName));
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
		final byte[] buffer = new byte[1024];
		int len;
		while ((len = file.read(buffer)) != -1)
		{
			byteStream.write(buffer, 0, len);
		}
		file.close();
		return byteStream.toByteArray();
	}

	
}
