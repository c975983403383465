package com.obvario.cardlibrary;

import android.util.Log;

import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.readerlibrary.CardReader;

import java.util.Arrays;

/**
 * The Acos3 class contains methods and objects specific to the 
 * ACOS3 card type which includes the operations needed to
 * access the card.
 */
public class Acos3 {
	private CardReader mCardReader_;
	private String authenticationCode_;
	private static String TAG = "";
	
	public enum CODE_TYPE
	{
	    AC1(1),	/**< Access Condition 1. */
	    AC2(2),	/**< Access Condition 2. */
	    AC3(3),	/**< Access Condition 3. */
	    AC4(4),	/**< Access Condition 4. */
	    AC5(5),	/**< Access Condition 5. */
	    PIN(6),	/**< Card PIN. */
	    IC(7);	/**< Issuer Code. */

	    private final int _id;
	 
	    CODE_TYPE(int id) 
	    {
	        _id = id;
	    }
	}
	
	public enum CARD_INFO_TYPE
	{
	    CARD_SERIAL,		/**< ACOS3 card serial number. */
	    EEPROM,				/**< ACOS3 EEPROM size. */
	    VERSION_NUMBER,		/**< ACOS3 internal version number. */
	}

	public enum INTERNAL_FILE
	{
	    MCUID_FILE(0x0000),						/**< MCUID file (0x0000). */
	    MANUFACTURER_FILE(0x0001),				/**< Manufacturer file (0x0001). */
	    PERSONALIZATION_FILE(0x0002),			/**< Personalization file (0x0002). */
	    SECURITY_FILE(0x0003),					/**< Security file (0x0003). */
	    USER_FILE_MGMT_FILE(0x0004),			/**< User file management file (0x0004). */
	    ACCOUNT_FILE(0x0005),					/**< Account file (0x0005). */
	    ACCOUNT_SECURITY_FILE(0x0006),			/**< Account security file (0x0006). */
	    ATR_FILE(0x0007);						/**< ATR file (0x0007). */

	    private final int _id;
	 
	    INTERNAL_FILE(int id) 
	    {
	        _id = id;
	    }
	}
	
	/**
	 * Acos3 constructor. Sets the CardReader object to be used.
	 * @param cardReader
	 *        	  CardReader instance.
	 */
	public Acos3(CardReader cardReader)
	{
		mCardReader_ = cardReader;
	}
	
	/**
	 * Returns the CardReader object.
	 * @return CardReader instance
	 */
	public CardReader getCardReader()
	{
		return mCardReader_;
	}
	
	/**
	 * Sets the cardReader instance to use.
	 * @param cardReader
	 *        	  CardReader instance.
	 */
	public void setCardReader(CardReader cardReader)
	{
		mCardReader_ = cardReader;
	}
	
	/**
	 * Returns Authentication Code.
	 * @return Authentication Code.
	 */
	public String getAuthenticationCode()
	{
		return authenticationCode_;
	}
	
	/**
	 * Sets the authentication Code to use.
	 * @param authenticationCode
	 *        	  Authentication Code.
	 */
	public void setAuthenticationCode(String authenticationCode)
	{
		authenticationCode_ = authenticationCode;
	}
	
	/**
	 * Submits a code to the ACOS3 card for authentication.
	 * @param codeType
	 *        	  Type of authentication code to use
	 * @param code
	 *        	  Code to send.
	 * @return Result of submission represented as a string. 
	 *         If the submission was successful, the valid message is returned. Otherwise, the 
	 *         number of tries left or other error message is returned.
	 * @throws If an error occurs.
	 */
	public String submitCode(CODE_TYPE codeType, String code) 
			throws Exception
	{		
		byte[] apduArray = new byte[13]; // Verify APDU		
		
		try
		{
			byte[] apduCmd = {(byte)0x80, (byte)0x20, (byte)codeType._id, 0x00, 0x08};
			byte[] dataArray = code.getBytes("ASCII");
			
			System.arraycopy(apduCmd, 0, apduArray, 0,
					apduCmd.length);
			System.arraycopy(dataArray,  0, apduArray,	apduCmd.length, 8);
						
			CardReader.TransmitProgress transmitResult = 
					mCardReader_.sendApdu(apduArray);  
			  
			String sRet = "";
			
			// 0x63 means authentication failed, remaining tries is in SWD
			if (transmitResult.response[0] == (byte)0x63) 			
			{ 				
				// Get remaining tries (low bits of SW2)
				int numTries = transmitResult.response[1] + 64;
				
				if (numTries == 0)
				{
					sRet = MainActivity.mainContext.getString(R.string.label_error_pin_lock);
				}
				else if (numTries == 1)
				{
					sRet = MainActivity.mainContext.getString(
							R.string.label_error_invalid_pin_message_common) + 
							numTries + 
							MainActivity.mainContext.getString(
									R.string.label_error_invalid_pin_message_1_try);
				}
				else
				{
					sRet = MainActivity.mainContext.getString(
							R.string.label_error_invalid_pin_message_common) + 
							numTries +
							MainActivity.mainContext.getString(
									R.string.label_error_invalid_pin_message_more_tries);				
				}
			}
			
			else if (transmitResult.response[0] == (byte)0x69 &&
					 transmitResult.response[1] == (byte)0x83)
			{ 				
				sRet = MainActivity.mainContext.getString(R.string.label_error_pin_lock);				
			}			
			else if (transmitResult.response[0] == (byte)0x69 &&
					 transmitResult.response[1] == (byte)0x85)
			{ 				
				sRet = MainActivity.mainContext.getString(R.string.label_error_authentication_incomplete);				
			}			
			else if (transmitResult.response[0] == (byte)0x90)
			{ 
				sRet = MainActivity.mainContext.getString(R.string.label_success_valid);					
			}			
			else
			{ 
				sRet = MainActivity.mainContext.getString(R.string.label_error_unknown_state);																								
			}					
			
			return sRet;	
						
		}		
		catch (Exception exc)
		{
			throw new Exception("Submit Code Failed - " + exc.getMessage());
		}				
	}

	/**
	 * Returns specific information from the card.\n 
	 * 
	 * @param cardInfoType
	 *        	  Type of data to fetch 
	 * @return Raw data in byte[] format.
	 * @throws If an error occurs.
	 */
	public byte[] getCardInfo(CARD_INFO_TYPE cardInfoType)
			throws Exception
	{
		byte[] result = new byte[8];
		byte[] commsApduCommand = new byte[5];
						
		if (cardInfoType == CARD_INFO_TYPE.CARD_SERIAL )
		{			
			byte[] apduCmd = {(byte)0x80, (byte)0x14, 0x00, 0x00, 0x08};
			commsApduCommand = apduCmd; 
		}		
		else if (cardInfoType == CARD_INFO_TYPE.VERSION_NUMBER)
		{			
			byte[] apduCmd = {(byte)0x80, (byte)0x14, 0x06, 0x00, 0x08};
			commsApduCommand = apduCmd; 
		}
		else if (cardInfoType == CARD_INFO_TYPE.EEPROM)	
		{			
			byte[] apduCmd = {(byte)0x80, (byte)0x14, 0x05, 0x00, 0x00};
			commsApduCommand = apduCmd; 
		}
				
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);  
		
		System.arraycopy(transmitResult.response, 0, result, 0, 8);
		
		return result;	
	}	
	
	/**
	 * Clears the ACOS3 card.
	 * @throws If an error occurs.
	 */
	public void clearCard()
			throws Exception
	{					
		byte[] apduCommand = {(byte)0x80, (byte)0x30, 0x00, 0x00, 0x00}; //Clear card command		
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(apduCommand);  

		// Check response status word
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Clear Card Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}		
	}	
	
	/**
	 * Selects a file from the ACOS3 card.\n 
	 * 
	 * @param internalFile -- Internal file to select. 
	 * @throws If an error occurs.
	 */
	public void selectFile(INTERNAL_FILE internalFile)
			throws Exception
	{
		byte[] fileID;	
		
		if (internalFile == INTERNAL_FILE.MCUID_FILE)
		{
			fileID = new byte[]{(byte)0xFF, (byte)0x00};						
		}
		else if (internalFile == INTERNAL_FILE.MANUFACTURER_FILE)
		{
			fileID = new byte[]{(byte)0xFF, (byte)0x01};						
		}
		else if (internalFile == INTERNAL_FILE.PERSONALIZATION_FILE)
		{
			fileID = new byte[]{(byte)0xFF, (byte)0x02};						
		}
		else if (internalFile == INTERNAL_FILE.SECURITY_FILE)
		{
			fileID = new byte[]{(byte)0xFF, (byte)0x03};						
		}
		else if (internalFile == INTERNAL_FILE.USER_FILE_MGMT_FILE)
		{
			fileID = new byte[]{(byte)0xFF,(byte)0x04};						
		}
		else if (internalFile == INTERNAL_FILE.ACCOUNT_FILE)
		{
			fileID = new byte[]{(byte)0xFF,(byte)0x05};						
		}
		else if (internalFile == INTERNAL_FILE.ACCOUNT_SECURITY_FILE)
		{
			fileID = new byte[]{(byte)0xFF,(byte)0x06};						
		}
		else if (internalFile == INTERNAL_FILE.ATR_FILE)
		{
			fileID = new byte[]{(byte)0xFF,(byte)0x07};						
		}
		else
		{
			throw new Exception("Invalid internal file");							
		}
		
		selectFile(fileID);		
	}
	
	/**
	 * Selects a file from the card using the file ID.\n 
	 * 
	 * @param fileID
	 *        	  File ID of the file to select.
	 * @throws If an error occurs.
	 */
	public void selectFile(byte[] fileID)
			throws Exception
	{
		try
		{
			if (fileID == null || fileID.length != 2)
			{
				throw new Exception("File ID length should be 2 bytes");
			}
			
			byte[] commsApduCommand;	
					
			byte[] apduCmd = {(byte)0x80, (byte)0xA4, 0x00, 0x00, 0x02};
			commsApduCommand = new byte[7];
											
			System.arraycopy(apduCmd, 0, commsApduCommand, 0, 5);
			System.arraycopy(fileID, 0, commsApduCommand, 5, 2);
										
			CardReader.TransmitProgress transmitResult = 
					mCardReader_.sendApdu(commsApduCommand);
				
			if (transmitResult.response[0] != (byte)0x90 &&
					transmitResult.response[0] != (byte)0x91)
			{
				throw new Exception("Select File Failed [" +
						Helper.byteAsString(transmitResult.response, true) + "]");				
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			throw new Exception("Select File Failed - " + exc.getMessage());
		}		
	}	
	
	/**
	 * Reads a record from a record file.
	 * @param recordNumber
	 *        	  Record number to read.
	 * @param offset
	 *        	  The offset start point where the data will be read.
	 * @param lengthToRead
	 *        	  The number of bytes of data to read. 
	 * @return Data read from the record.\n
	 * @throws If an error occurs.
	 */
	public byte[] readRecord(byte recordNumber, byte offset, byte lengthToRead) 
	 	 throws Exception
	{	 
		byte[] data = new byte[lengthToRead];
		 			
		byte[] commsApduCommand = 
				new byte[] { (byte)0x80, (byte)0xB2,
								recordNumber, offset, lengthToRead };
		
		CardReader.TransmitProgress transmitResult = mCardReader_.sendApdu(commsApduCommand);
		
		if (transmitResult.response[transmitResult.responseLength - 2] ==
							(byte)0x90)
		{
			System.arraycopy(transmitResult.response, 0, data, 0,
					lengthToRead);
		}
		else
		{
			throw new Exception("Read Record Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}				
		return data;
	 }
	
	/**
	 * Reads data from a binary file.\n
	 *\n
	 * Reading can start anywhere within the file.\n
	 *\n
	 * The offset to start reading from is indicated by the 2 bytes\n
	 * specified in offsetHighByte and offsetLowByte.\n
	 *\n
	 * The amount of data to read is indicated by lengthToRead.\n
	 * 
	 * @param offsetHighByte
	 *        	  The high byte of the 2 bytes representing the starting\n
	 *        	  point to start reading.\n
	 * @param offsetLowByte
	 *        	  The low byte of the 2 bytes representing the starting\n
	 *        	  point to start reading.\n
	 * @param lengthToRead
	 *        	  Length of data to read.\n
	 *\n
	 * @return Data read from the binary file.\n
	 *\n
	 * @throws If an error occurs.\n
	 */
	public byte[] readBinary(byte offsetHighByte, byte offsetLowByte, byte lengthToRead) 
	 	 throws Exception
	{		 
		Log.d(TAG, "0");
		 			
		byte[] commsApduCommand = 
				new byte[] { (byte)0x80, (byte)0xB0,
						offsetHighByte, offsetLowByte, lengthToRead };			
		
		Log.d(TAG, "1");
		
		Log.d(TAG, "2");
		
		CardReader.TransmitProgress transmitResult = mCardReader_.sendApdu(commsApduCommand);
		
		Log.d(TAG, "3");
		
		if (transmitResult.response[transmitResult.responseLength - 2] ==
							(byte)0x90)
		{ 
			Log.d(TAG, "4");
			
			// Only the data read, without the status word and the rest of the reader's buffer.
			return Arrays.copyOf(transmitResult.response, transmitResult.responseLength - 2); 
		}
		else
		{
			throw new Exception("Read Binary Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}				
	 }
	 	
	/**
	 * Write data to the record file.
	 * @param recordNumber
	 *        	  Record number of the data to be written.
	 * @param offset
	 *        	  Offset address to start writing the data.
	 * @param dataToWrite
	 *        	  Data to be written, at most 255 bytes.
	 * @throws If an error occurs.
	 */
	public void writeRecord(byte recordNumber, byte offset, 
			byte[] dataToWrite) throws Exception
	{			
		if (dataToWrite == null || dataToWrite.length < 1)
		{
			throw new Exception("Data to write is not specified");
		}
		else if (dataToWrite.length > 255)
		{
			throw new Exception("Data to write is too long");			
		}
		
		byte[] commsApduCommand = 
				new byte[] { (byte)0x80, (byte)0xD2,
				recordNumber, offset, (byte)dataToWrite.length };
		
		byte[] commsApduTemp = new byte[commsApduCommand.length 
		        + dataToWrite.length];
		System.arraycopy(commsApduCommand, 0, commsApduTemp, 
				0, commsApduCommand.length);
		System.arraycopy(dataToWrite, 0, commsApduTemp, 
				commsApduCommand.length, dataToWrite.length);
		
		commsApduCommand = commsApduTemp;					
					
		CardReader.TransmitProgress transmitResult = 
					mCardReader_.sendApdu(commsApduCommand);
		
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Write Record Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}												
	}	
	
	
	/**
	 * Writes data to a binary file.\n
	 * Writing can start anywhere within the file.\n
	 * The offset to start writing to is indicated by the 2 bytes
	 * specified in offsetHighByte and offsetLowByte.\n
	 * The number of bytes to write is indicated by the length of dataToWrite.
	 * The value can range between 1 and 255 bytes.\n
	 * 
	 * @param offsetHighByte
	 *        	  The high byte of the 2 bytes representing the starting\n
	 *        	  point to start writing.\n
	 * @param offsetLowByte
	 *        	  The low byte of the 2 bytes representing the starting\n
	 *        	  point to start writing.\n
	 * @param dataToWrite 
	 *        	  The data to write in byte[] format.\n
	 * @throws If an error occurs.
	 */
	public void writeBinary(byte offsetHighByte, byte offsetLowByte, 
			byte[] dataToWrite) throws Exception
	{			
		if (dataToWrite == null || dataToWrite.length < 1)
		{
			throw new Exception("Data to write is not specified");
		}
		else
		{
			Log.d(TAG, Integer.toString(
					dataToWrite.length));
		}
		
		if (dataToWrite.length > 255)
		{
			throw new Exception("Data to write is too long");			
		}
		
		byte[] commsApduCommand = 
				new byte[] { (byte)0x80, (byte)0xD0,
				offsetHighByte, offsetLowByte, (byte)dataToWrite.length };			

		byte[] commsApduTemp = new byte[commsApduCommand.length 
		        + dataToWrite.length];
		System.arraycopy(commsApduCommand, 0, commsApduTemp, 
				0, commsApduCommand.length);
		System.arraycopy(dataToWrite, 0, commsApduTemp, 
				commsApduCommand.length, dataToWrite.length);
		
		commsApduCommand = commsApduTemp;					
					
		CardReader.TransmitProgress transmitResult = 
					mCardReader_.sendApdu(commsApduCommand);
		
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Write Binary Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}												
	}

	/********************************************************************/
	/***                  SECURITY FUNCTIONS                          ***/
	/********************************************************************/	
	/**
	 * Starts an authentication session. Returns the ACOS3 card's Random challenge.\n
	 * @return Random Number generated by the ACOS3 card.
	 * @throws If an error occurs.
	 */
	public byte[] startSession()
			throws Exception
	{				
		byte[] result = new byte[8];
		byte[] apduCommand = new byte[] {(byte)0x80, (byte)0x84, 0x00, 0x00, 0x08}; //Start Session APDU
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(apduCommand);
		
		if (transmitResult.response[8] == (byte)0x90)
		{
			// Get the random number
			System.arraycopy(transmitResult.response, 
					0, result, 0, 8);
		}
		else
		{
			throw new Exception("Start Session Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}						
		return result;
	}
	
	/**
	 * Authenticates and generate session keys.
	 * @param mac
	 *        	  Encrypted data. Data must be 8 bytes long.
	 * @param terminalRandomNumber 
	 *        	  Random number generated. The data must be 8 bytes long.
	 * @return Card's response data.\n
	 * @throws If an error occurs.
	 */
	public byte[] authenticate(byte[] mac, byte[]terminalRandomNumber) 
			throws Exception
	{		
		if (mac == null || mac.length != 8)
		{
			throw new Exception("Encrypted data length should be 8 bytes");
		}
		else if (terminalRandomNumber == null || 
					terminalRandomNumber.length != 8)
		{
			throw new Exception("Terminal random number length should be 8 bytes");
		}
		
		byte[] commsApduCommand;	
				
		byte[] apduCmd = {(byte)0x80, (byte)0x82, 0x00, 0x00, 0x10};
										 										
		commsApduCommand = new byte[5 + mac.length + terminalRandomNumber.length];
										
		System.arraycopy(apduCmd, 0, commsApduCommand, 0, 5);
		System.arraycopy(mac, 0, commsApduCommand, 5, 8);
		System.arraycopy(terminalRandomNumber, 0, commsApduCommand, 
				5 + mac.length, 8);
		
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);
		
		//61 - Card's Random Number. OK to go out.
		if (transmitResult.response[0] != (byte)0x61)
		{
			throw new Exception("Authenticate Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}			
		
		return transmitResult.response;				
	}
	
	/**
	 * Gets response after authenticate.
	 * @param lengthToReceive Length of data to retrieve from the card.
	 * @return Card's return data.
	 * @throws If an error occurs.
	 */
	public byte[] getResponse(byte lengthToReceive) throws Exception
	{			
		byte[] commsApduCommand;

		byte[] apduCmd = {(byte)0x80, (byte)0xC0, 0x00, 0x00, lengthToReceive};
										 										
		commsApduCommand = apduCmd;					
									
		CardReader.TransmitProgress transmitResult = 
					mCardReader_.sendApdu(commsApduCommand);
		
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Get Response Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}
			
		return transmitResult.response;
	}		
	
	/**
	 * Deduct an amount in the current card account.\n
	 * 
	 * @param mac
	 *        	  Data retrieved from the card during authentication.\n 
	 *        	  Data must be 4 bytes long.  
	 * @param amountToDeduct 
	 *        	  3 bytes value of the amount to deduct in byte[] format.\n
	 * @param ttref 
	 *        	  Terminal transaction reference. Data must be 4 bytes long.
	 * @return Card's return data.\n
	 * @throws If an error occurs.
	 */
	public byte[] debit(byte[] mac, byte[] amountToDeduct,
			byte[] ttref) throws Exception
	{		
		if (mac == null || mac.length != 4)
		{
			throw new Exception("MAC length should be 4 bytes");
		} 
		else if (amountToDeduct == null || amountToDeduct.length != 3)
		{
			throw new Exception("Amount length should be 3 bytes");
		}
		else if (ttref == null || ttref.length != 4)
		{
			throw new Exception("Terminal transaction reference should be 4 bytes");
		}
		
		byte[] commsApduCommand;
		
		byte[] apduCmd = {(byte)0x80, (byte)0xE6, 0x00, 0x00, 0x0B};
										 										
		commsApduCommand = new byte[16];
										
		System.arraycopy(apduCmd, 0, commsApduCommand, 0, 5);
		System.arraycopy(mac, 0, commsApduCommand, 5, 4);
		System.arraycopy(amountToDeduct, 0, commsApduCommand, 5 + 4, 3);
		System.arraycopy(ttref, 0, commsApduCommand, 
				5 + 4 + 3, 4);
		
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);
			
		if (transmitResult.response[0] != (byte)0x61)
		{
			throw new Exception("Debit Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}		
		
		return getResponse(transmitResult.response[1]);
	}
	
	/**
	 * Credit an amount to the current card account.\n
	 * 
	 * @param mac
	 *        	  Data retrieved from the card during authentication.\n 
	 *        	  Data must be 4 bytes long.  
	 * @param amountToCredit 
	 *        	  A 3 bytes value of the amount to credit in byte[] format.\n
	 * @param ttref 
	 *        	  Terminal transaction reference. Data must be 4 bytes long.
	 * @throws If an error occurs.
	 */
	public void credit(byte[] mac, byte[] amountToCredit, 
							byte[] ttref) throws Exception
	{		
		if (mac == null || mac.length != 4)
		{
			throw new Exception("MAC length should be 4 bytes");
		} 
		else if (amountToCredit == null || amountToCredit.length != 3)
		{
			throw new Exception("Amount length should be 3 bytes");
		}
		else if (ttref == null || ttref.length != 4)
		{
			throw new Exception("Terminal transaction reference should be 4 bytes");
		}
		
		byte[] commsApduCommand;
		
		byte[] apduCmd = {(byte)0x80, (byte)0xE2, 0x00, 0x00, 0x0B};
										 										
		commsApduCommand = new byte[16];
										
		System.arraycopy(apduCmd, 0, commsApduCommand, 0, 5);
		System.arraycopy(mac, 0, commsApduCommand, 5, 4);
		System.arraycopy(amountToCredit, 0, commsApduCommand, 5 + 4, 3);
		System.arraycopy(ttref, 0, commsApduCommand, 
				5 + 4 + 3, 4);
			
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);
			
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Credit Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}		
	}
	
	/**
	 * Revokes the last debit of the current card account.\n
	 * 
	 * @param mac
	 *        	  Data retrieved from the card during authentication.\n 
	 *        	  Data must be 4 bytes long.
	 * @throws If an error occurs.
	 */
	public void revokeDebit(byte[] mac) throws Exception
	{
		if (mac == null || mac.length != 4)
		{
			throw new Exception("MAC length should be 4 bytes");
		} 
		
		byte[] commsApduCommand;
		
		byte[] apduCmd = {(byte)0x80, (byte)0xE8, 0x00, 0x00, 0x04};
										 										
		commsApduCommand = new byte[9];
										
		System.arraycopy(apduCmd, 0, commsApduCommand, 0, 5);
		System.arraycopy(mac, 0, commsApduCommand, 5, 4);
			
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);
			
		if (transmitResult.response[0] != (byte)0x90)
		{
			throw new Exception("Revoke Debit Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}		
	}	
		
	/**
	 * Inquire the balance of the current card account.\n
	 * 
	 * @param keyNumber
	 *        	  Key number.\n 
	 * @param randomData
	 *        	  Random data generated. Data must be 4 bytes long.\n
	 * @return Card's return data.
	 * @throws If an error occurs.
	 */
	public InquireAccountResponse inquireAccount(byte keyNumber, byte[] randomData) 
		throws Exception
	{		
		if (randomData == null || randomData.length != 4)
		{
			throw new Exception("Random data length should be 4 bytes");
		}
		
		byte[] commsApduCommand;
		
		byte[] apduCmd = {(byte)0x80, (byte)0xE4, keyNumber, 0x00, 0x04};
										 										
		commsApduCommand = new byte[apduCmd.length + randomData.length];
										
		System.arraycopy(apduCmd, 0, commsApduCommand, 0, apduCmd.length);
		System.arraycopy(randomData, 0, commsApduCommand, apduCmd.length,
				randomData.length);
			
		CardReader.TransmitProgress transmitResult = 
				mCardReader_.sendApdu(commsApduCommand);
				
		if (transmitResult.response[0] != (byte)0x61)
		{
			throw new Exception("Inquire Failed [" +
					Helper.byteAsString(transmitResult.response, true) + "]");				
		}		
		
		byte[] responseFromCard = getResponse(transmitResult.response[1]);
		
		InquireAccountResponse inquireAccountResponse = 
			new InquireAccountResponse(responseFromCard);		
				
		return inquireAccountResponse;
	}
	
	/********************************************************************/
	/***                  PERSONALIZATION FUNCTIONS                   ***/
	/********************************************************************/

	/**
	 * Creates a record file on the ACOS3 card.
	 * 
	 * @param recordNumber
	 *        	  Record number.
	 * @param fileID
	 *        	  FileID of the record file. Must be 2 bytes long.
	 * @param numberOfRecords
	 *        	  The number of records to be stored in this file.
	 * @param recordLength
	 *        	  The length of data that can be stored in each record.
	 * @param writeSecurityCondition 
	 *        	  Specify the write security attribute for this file.
	 * @param readSecurityCondition
	 *        	  Specify the read security attribute for this file.
	 * @param readRequireSecureMessaging
	 *        	  Specify if secure messaging is required to read the file.
	 * @param writeRequireSecureMessaging 
	 *        	  Specify if secure messaging is required in order to write to the file.
	 * @throws If an error occurs.
	 */
	public void createRecordFile(byte recordNumber, byte[] fileID, byte numberOfRecords, 
			byte recordLength, 
			SecurityAttribute writeSecurityCondition,
			SecurityAttribute readSecurityCondition,
			boolean readRequireSecureMessaging,
			boolean writeRequireSecureMessaging) throws Exception
	{
		selectFile(INTERNAL_FILE.USER_FILE_MGMT_FILE);
		
		byte[] value = new byte[7];
		value[0] = recordLength;
		value[1] = numberOfRecords;
		
		byte readSecurityConditionValue = 
				readSecurityCondition.getRawValue(); 
		byte writeSecurityConditionValue = 
				writeSecurityCondition.getRawValue();		
		value[2] = readSecurityConditionValue;
		value[3] = writeSecurityConditionValue;
		
		value[4] = fileID[0];
		value[5] = fileID[1];

		if (readRequireSecureMessaging == true)
		{
			value[6] |= (byte)0x40;
		}
		
		if (writeRequireSecureMessaging == true)
		{
			value[6] |= (byte)0x20;
		}
				
		writeRecord(recordNumber, (byte)0x00, value);									
	}
	
	/**
	 * Configure the ACOS3 Card's Personalization Files.
	 * @param optionRegisterSettings
	 *        	  Settings for the card's Option Register.
	 * @param securityOptionRegisterSettings
	 *        	  Settings for the card's Security Option Register.
	 * @param fileManagementRecordNumber
	 *        	  Number of files that can be stored in User File Management File.
	 * @throws If an error occurs.
	 */
	public void configurePersonalizationFile(OptionRegister optionRegisterSettings,
			SecurityOptionRegister securityOptionRegisterSettings,
			byte fileManagementRecordNumber) throws Exception
	{		
		try 
		{
			selectFile(INTERNAL_FILE.PERSONALIZATION_FILE);
			
			byte optionRegisterValue = optionRegisterSettings.getRawValue();
			byte securityOptionRegisterValue = 
					securityOptionRegisterSettings.getRawValue();
			
			byte[] value = { optionRegisterValue, securityOptionRegisterValue,
				fileManagementRecordNumber, 0x00 };
			writeRecord((byte)0x00, (byte)0x00, value);		
		} 
		catch (Exception exc) 
		{
			throw new Exception(exc.getMessage());
		}			
	}
	
	/**
	 * Creates a binary file on the ACOS3 card.
	 * 
	 * @param fileID
	 *        	  FileID of the binary file. Must be 2 bytes long.
	 * @param fileLength 
	 *        	  The length of the file starting from Offset 0 to end of file.
	 * @param writeSecurityCondition 
	 *        	  The security condition required to write the file.
	 * @param readSecurityCondition 
	 *        	  The security condition required to read the file.
	 * @param readRequireSecureMessaging 
	 *        	  Specify if secure messaging is required to read the file.
	 * @param writeRequireSecureMessaging
	 *        	  Specify if secure messaging is required in order to write to the file.
	 * @throws If an error occurs.
	 */
	public void createBinaryFile(byte[] fileID, 
			int fileLength,  
			SecurityAttribute writeSecurityCondition,
			SecurityAttribute readSecurityCondition,
			boolean readRequireSecureMessaging,
			boolean writeRequireSecureMessaging) throws Exception
	{
		byte recordNumber = 0;
		
		if (fileLength <= 0)
		{
			throw new Exception("Invalid file length");
		}
		
		byte[] fileLengthBytes = new byte[2];
		System.arraycopy(Helper.intToByte(fileLength),
				2, fileLengthBytes, 0, 2);
		
		selectFile(INTERNAL_FILE.PERSONALIZATION_FILE);
		byte numberOfFiles = 
				readRecord((byte)0x00, (byte)0x00, (byte)0x04)[2];
		
		if (numberOfFiles < 1)
		{
			throw new Exception("Number of files specified in Personalization File is zero (0)");
		}	
			
		selectFile(INTERNAL_FILE.USER_FILE_MGMT_FILE);

		// Find the first empty record in the user file management file
		for (int i = 0; i < numberOfFiles; i++)
		{
			byte[] status = readRecord((byte)i, (byte)0x00, (byte)0x07);	
					
			if (Helper.byteArrayIsEqual(status, 
					new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}) == false)
			{
				if ((i + 1) >= numberOfFiles)
				{					
					throw new Exception("Maximum number of files that can be created is already been reached");		
				}
			}
			else
			{
				recordNumber = (byte)i;
				break;
			}			
		}		
		
		byte[] value = new byte[] {fileLengthBytes[0], fileLengthBytes[1], 
				readSecurityCondition.getRawValue(), 
				writeSecurityCondition.getRawValue(),
				fileID[0], fileID[1], (byte)0x80 };	
		
		if (readRequireSecureMessaging == true)
		{
			value[6] |= (byte)0x40;
		}
		
		if (writeRequireSecureMessaging == true)
		{
			value[6] |= (byte)0x20;
		}				
		
		writeRecord(recordNumber, (byte)0x00, value);								
	}	
}
