package com.ralnovik.common;

import com.ralnovik.jdbc.bfile.BfileContainer;
import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudClob;

import java.io.DataInput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class converting Java objects to byte arrays to be persisted and
 * reconstructing Java objects from an array of bytes via {@link DataBuffer}.
 */
public class ObjectConverter {

    /**
     * Keys are simple class names, so the lookup ignores packages. Any class whose simple name is
     * listed is routed to that tag's case and must be castable there. A subclass with a different
     * simple name is rejected.
     */
    private static final Map<String, Byte> typeMap = new HashMap<>();

    /**
     * Key in typeMap is the simple class name of a Java object
     * Value in typeMap is the type flag, which is used in write and read process
     * Java objects must be registered in typeMap to be written. 
     */
    static {
        typeMap.put(Character.class.getSimpleName(), ObjectConverter.CHARACTER);

        typeMap.put(String.class.getSimpleName(), ObjectConverter.STRING);

        typeMap.put(Byte.class.getSimpleName(), ObjectConverter.BYTE);
        typeMap.put(Short.class.getSimpleName(), ObjectConverter.SHORT);
        // Integer shares the SHORT tag. Short and Integer are both written as a four-byte int and
        // read back as Integer, so a Short does not come back as a Short.
        typeMap.put(Integer.class.getSimpleName(), ObjectConverter.SHORT);
        typeMap.put(Long.class.getSimpleName(), ObjectConverter.LONG);
        typeMap.put(Float.class.getSimpleName(), ObjectConverter.FLOAT);
        typeMap.put(Double.class.getSimpleName(), ObjectConverter.DOUBLE);
        typeMap.put(Date.class.getSimpleName(), ObjectConverter.DATE);
        typeMap.put(Time.class.getSimpleName(), ObjectConverter.TIME);
        typeMap.put(Timestamp.class.getSimpleName(), ObjectConverter.TIMESTAMP);
        typeMap.put(Boolean.class.getSimpleName(), ObjectConverter.BOOLEAN);
        typeMap.put(BigDecimal.class.getSimpleName(), ObjectConverter.BIG_DECIMAL);
        typeMap.put(BigInteger.class.getSimpleName(), ObjectConverter.BIG_INTEGER);
        typeMap.put(byte[].class.getSimpleName(), ObjectConverter.BYTEA);
        typeMap.put(CloudClientBfile.class.getSimpleName(), ObjectConverter.BFILE);
        typeMap.put(CloudBlob.class.getSimpleName(), ObjectConverter.BLOB);
        typeMap.put(CloudClob.class.getSimpleName(), ObjectConverter.CLOB);

        // ComparableArray elements are written recursively, so each element's own class must also
        // be listed here.
        typeMap.put(ComparableArray.class.getSimpleName(), ObjectConverter.COMPARABLE_ARRAY);
        typeMap.put(int[].class.getSimpleName(), ObjectConverter.INT_ARRAY);
    }
    
    /**
     * Write the given object into a DataBuffer.
     *
     * @param obj
     * 			Object to be written into data buffer
     * 
     * @param dataBuffer
     *         	Data buffer where the object is written into.
     * @return 
     * 			integer representing the type of object that was written
     */
    public static byte write(Object obj, DataBuffer dataBuffer) {
    	// Every failure, including the unknown-type exception below, reaches the caller wrapped in
    	// a RuntimeException.
    	try {
    	    //write a boolean to indicate if this object is null to a DataBuffer
	        boolean isNull = obj == null;
	        // The null flag always comes first, even for non-null values, because read() checks it
	        // before the tag byte.
	        dataBuffer.writeBoolean(isNull);
	
	        if (obj == null) {
	            // For null only the flag is written. The NULL tag is returned to the caller but
	            // never stored.
	            return NULL;
	        }
	        
	        if (obj instanceof BfileContainer) {
	        	// A container is stored as its bfile, so read() returns a CloudClientBfile rather
	        	// than the container.
	        	obj = ((BfileContainer) obj).getBfile();
	        }
	
	        String simpleName = obj.getClass().getSimpleName();
	        Byte typeObj = typeMap.get(simpleName);
	        if (typeObj == null) {
	            throw new RuntimeException("Can not convert " + simpleName + " to byte array");
	        }	        
	        byte type = typeObj;
	        // Each case writes its tag byte before the payload. read() expects that tag right
	        // after a false null flag, and each payload layout must match its counterpart case
	        // there.
	        switch(type) {
	            case CHARACTER:
	                dataBuffer.write(CHARACTER);
	                // write a character into data buffer
	                dataBuffer.writeChar((Character) obj);
	                return CHARACTER;

	            case STRING:
	                dataBuffer.write(STRING);
	                String s = (String) obj;
	                // The length counts chars, not bytes. writeChars stores two bytes per char, so
	                // "ab" takes a 4-byte length plus 4 bytes of text.
	                int length = s.length();
	                // write the length of the string into data buffer
	                dataBuffer.writeInt(length);
	                // write the string into data buffer
	                dataBuffer.writeChars(s);
	                return STRING;
	
	            case BYTE:
	                dataBuffer.write(BYTE);
	                Byte i = (Byte) obj;
	                // write a byte into data buffer
	                dataBuffer.writeByte(i);
	                return BYTE;
	
	            case SHORT:
	                dataBuffer.write(SHORT);
	                // Short is widened to int so Short and Integer share one four-byte layout.
	                if (obj instanceof Short) {
	                    dataBuffer.writeInt(((Short) obj).shortValue());
	                } else {
	                    dataBuffer.writeInt((Integer) obj);
	                }
	                return SHORT;
	
	            case LONG:
	                dataBuffer.write(LONG);
	                Long l = (Long) obj;
	                // write a Long into data buffer
	                dataBuffer.writeLong(l);
	                return LONG;
	
	            case FLOAT:
	                dataBuffer.write(FLOAT);
	                Float floatObj = (Float) obj;
	                // write a float into data buffer
	                dataBuffer.writeFloat(floatObj);
	                return FLOAT;
	
	            case DOUBLE:
	                dataBuffer.write(DOUBLE);
	                Double d = (Double) obj;
	                // write a double into data buffer
	                dataBuffer.writeDouble(d);
	                return DOUBLE;
	
	            case DATE:
	                dataBuffer.write(DATE);
	                // write a long to the data buffer to represent a date according to the milliseconds since January 1, 1970 GMT
	                dataBuffer.writeLong(((Date) obj).getTime());
	                return DATE;
	
	            case TIME:
	                dataBuffer.write(TIME);
	                // write a long to the data buffer to represent a time according to the milliseconds since January 1, 1970 GMT
	                dataBuffer.writeLong(((Time) obj).getTime());
	                return TIME;
	
	            case TIMESTAMP:
	                dataBuffer.write(TIMESTAMP);
	                // write a long to the data buffer to represent a timestamp according to the milliseconds since January 1, 1970 GMT
	                dataBuffer.writeLong(((Timestamp) obj).getTime());
	                return TIMESTAMP;
	
	            case BOOLEAN:
	                dataBuffer.write(BOOLEAN);
	                Boolean bool = (Boolean) obj;
	                // write a boolean into data buffer
	                dataBuffer.writeBoolean(bool);
	                return BOOLEAN;
	
	            case COMPARABLE_ARRAY:
	                dataBuffer.write(COMPARABLE_ARRAY);
	
	                ComparableArray compArray = (ComparableArray) obj;
	                Comparable[] values = compArray.getValues();
	                // write a int which represents the length of the array to the data buffer
	                dataBuffer.writeInt(values.length);
	
	                for (int m = 0; m < values.length; m++) {
	                    // write each value of the array into data buffer
	                    write(values[m], dataBuffer);
	                }
	                return COMPARABLE_ARRAY;
	
	            case BIG_DECIMAL:
	                dataBuffer.write(BIG_DECIMAL);
	                BigDecimal bigDecimal = (BigDecimal) obj;                
	                BigInteger bi = bigDecimal.unscaledValue();
	                byte[] unscaledBytes = bi.toByteArray();
	                
	                // Flag 1 tells read() that a length byte and a two's-complement byte array
	                // follow. read() also accepts flag 0 followed by a long. For example, 12.34
	                // has unscaled value 1234 = 0x04D2, written as length 2, bytes 0x04 0xD2, then
	                // scale 2.
	                dataBuffer.writeByte((byte)1);
	                // read() takes this length back with readByte, as a single signed byte.
	                dataBuffer.write(unscaledBytes.length);
	                dataBuffer.write(unscaledBytes);
	                
	                int scale = bigDecimal.scale();
	                // The scale is kept in one byte and read back signed, so the stored range is
	                // -128 to 127.
	                dataBuffer.write((byte)scale);
	                
	                return BIG_DECIMAL;
	                
	            case BIG_INTEGER:
	                dataBuffer.write(BIG_INTEGER);
	                BigInteger bigInteger = (BigInteger) obj;
	                byte[] unscaledBiBytes = bigInteger.toByteArray();
	                
	                // Same flag, length and bytes layout as BIG_DECIMAL, but without the scale.
	                dataBuffer.writeByte((byte)1);
	                dataBuffer.write(unscaledBiBytes.length);
	                dataBuffer.write(unscaledBiBytes);	                
	                
	                return BIG_INTEGER;
	                
	            case BYTEA:
	                dataBuffer.write(BYTEA);
	                byte[] bytes = (byte[]) obj;
	                // write a int which represents the length of the array to the data buffer
	                dataBuffer.writeInt(bytes.length);
	                dataBuffer.write(bytes);
	
	                return BYTEA;	                
	
	            case BFILE:
	                CloudClientBfile bfile = (CloudClientBfile) obj;
	                dataBuffer.write(BFILE);
	                
	                // Field order must match the BFILE case in read(). Each writeUTF pairs with a
	                // readUTF there.
	                dataBuffer.writeLong(bfile.getId());
	                dataBuffer.writeUTF(bfile.getName());
	                dataBuffer.writeLong(bfile.getTimestamp());
	                dataBuffer.writeLong(bfile.getLength());
	                dataBuffer.writeUTF(bfile.getSegmentName());
	                dataBuffer.writeUTF(bfile.getTabletServer());
	                
	                return BFILE;
	                
	            case BLOB:
	                CloudBlob blob = (CloudBlob) obj;
	                dataBuffer.write(BLOB);
	                
	                // Only the id is stored for a BLOB.
	                dataBuffer.writeLong(blob.getId());
	
	                return BLOB;
	
	            case CLOB:
	                CloudClob clob = (CloudClob) obj;
	                dataBuffer.write(CLOB);
	                
	                dataBuffer.writeLong(clob.getId());
	
	                return CLOB;
	                
	            case INT_ARRAY:
	            	dataBuffer.write(INT_ARRAY);
	            	int[] ints = (int[]) obj;
	                dataBuffer.writeInt(ints.length);
	                for (int j = 0; j < ints.length; j++) {
	                    dataBuffer.writeInt(ints[j]);
	                } 
	                return INT_ARRAY;
	                
	            default:
	                return INT_ARRAY;
	        }
    	} catch (Throwable t) {
    		throw new RuntimeException(t);
    	}
    }

    /**
     * Read the given object from a DataBuffer.
     *
     * @param dataInput
     *         	Data inputs where the object is read from
     * @return 
     * 			Object reconstructed from data inputs.
     */
    public static Object read(DataInput dataInput) {
    	try {
	    	// read a boolean to indicate if this object is null from a DataInput
	        boolean isNull = dataInput.readBoolean();
	        if (isNull) {
	            return null;
	        }
	
	        byte type = dataInput.readByte();
	        switch(type) {
	            case CHARACTER:
	                // read a character from data inputs
	                return dataInput.readChar();
	
	            case STRING:
	            // This extra numeric label, and the others below, decode the same way as the named
	            // tag they share. write() never emits them.
	            case 2:
	                // read the length of the string from data inputs
	                int stringLength = dataInput.readInt();
	
	                char[] charArray = new char[stringLength];
	                for (int i = 0; i < stringLength; i++) {
	                    // read each character of the string from data inputs
	                    charArray[i] = dataInput.readChar();
	                }
	                // rebuild the string
	                return new String(charArray);
	
	            case BYTE:
	                return dataInput.readByte();
	
	            case SHORT:
	            case 27:
	            	return dataInput.readInt();
	
	            case LONG:
	            case 26:
	                // read a Long from data inputs
	                return dataInput.readLong();
	
	            case FLOAT:
	                // read a float from data inputs
	                return dataInput.readFloat();
	
	            case DOUBLE:
	                // read a double from data inputs
	                return dataInput.readDouble();
	
	            case DATE:
	                // read a long which represents a date according to the milliseconds since January 1, 1970 GMT
	                return new Date (dataInput.readLong());
	
	            case TIME:
	                // read a long which represents a time according to the milliseconds since January 1, 1970 GMT
	                return new Time(dataInput.readLong());
	
	            case TIMESTAMP:
	                // read a long which represents a timestamp according to the milliseconds since January 1, 1970 GMT
	                return new Timestamp(dataInput.readLong());
	
	            case BOOLEAN:
	                boolean b = dataInput.readBoolean();
	                // read a boolean from data inputs
	                return Boolean.valueOf(b);
	
	            case COMPARABLE_ARRAY:
	            case 23:
	                // read the length of the array from data inputs
	                int valueLen = dataInput.readInt();
	                Comparable[] values = new Comparable[valueLen];
	                for (int i = 0; i < valueLen; i++) {
	                    // reconstruct each element of the array
	                    values[i] = (Comparable) read(dataInput);
	                }
	                return new ComparableArray(values);

	            // Tags 10, 11 and 37 are only ever read. write() never produces them.
	            case 10:
	                // int value followed by a scale; a zero scale yields a plain Integer
	                int tdIntValue = dataInput.readInt();
	                byte tdScale = dataInput.readByte();
	                if (tdScale == 0) {
	                    return tdIntValue;
	                }
	                // For example, value 1234 with scale 2 gives 12.34.
	                return new BigDecimal(BigInteger.valueOf(tdIntValue), tdScale);

	            case 11:
	                // long value followed by a scale; a zero scale yields a plain Long
	                long sdLongValue = dataInput.readLong();
	                byte sdScale = dataInput.readByte();
	                if (sdScale == 0) {
	                    return sdLongValue;
	                }
	                return new BigDecimal(BigInteger.valueOf(sdLongValue), sdScale);
	
	            case BIG_DECIMAL:
	                BigInteger bdUnscaledValue = null;
	                // Flag 0 means the unscaled value was stored as a long. write() always emits
	                // flag 1.
	                if (dataInput.readByte() == 0) {
	                    bdUnscaledValue = BigInteger.valueOf(dataInput.readLong());
	                } else {
	                    int len0 = dataInput.readByte();
	                    byte[] unscaledBytes0 = new byte[len0];
	                    dataInput.readFully(unscaledBytes0);
	                    bdUnscaledValue = new BigInteger(unscaledBytes0);
	                }
	                byte scale = dataInput.readByte();
	                BigDecimal bd = new BigDecimal(bdUnscaledValue, scale);
	                return bd;
	
	            case BIG_INTEGER:
	                BigInteger bi = null;
	                if (dataInput.readByte() == 0) {
	                    bi = BigInteger.valueOf(dataInput.readLong());
	                } else {
	                    int len0 = dataInput.readByte();
	                    byte[] unscaledBytes0 = new byte[len0];
	                    dataInput.readFully(unscaledBytes0);
	                    bi = new BigInteger(unscaledBytes0);
	                }
	
	                return bi;
	
	            case BYTEA:
	            case 15:
	                // read the length of the array from data inputs
	                int byteArrayLength = dataInput.readInt();
	                byte[] byteArray = new byte[byteArrayLength];
					dataInput.readFully(byteArray);
                	return byteArray;
	
	            case BFILE:
	            	long fileId = dataInput.readLong();
	                String fileName = dataInput.readUTF();
	            	long timestamp = dataInput.readLong();
	            	long length = dataInput.readLong();
	            	String segmentName = dataInput.readUTF();
	            	String tabletServer = dataInput.readUTF();
	            	return new CloudClientBfile(fileId, fileName, new Timestamp(timestamp), length, segmentName, tabletServer);
	
	            case BLOB:
	            	long blobId = dataInput.readLong();
                	return new CloudBlob(null, blobId, true);
	
	            case CLOB:
	            case 22:
	            	long clobId = dataInput.readLong();
                	return new CloudClob(null, clobId, true);
	
	            case 37:
	            	// high and low longs, length of the low part and optional exception characters
	            	long high = dataInput.readLong();
	            	long low = dataInput.readLong();
	            	byte lowLen = dataInput.readByte();
	            	boolean isExceNull = dataInput.readBoolean();
	            	char[] exce = null;
	            	if (!isExceNull) {
		        		int exceLen = dataInput.readInt();
		        		exce = new char[exceLen];
		                // Each char arrives as two bytes, high byte first; for example, bytes 0x12
		                // 0x34 give char 0x1234.
		                byte[] exceBytes = new byte[exceLen << 1];
						dataInput.readFully(exceBytes);
		                for (int i = 0; i < exceLen; i++) {
		                	int index = i << 1;
		                	exce[i] = (char) (((exceBytes[index] & 0xff) << 8) | (exceBytes[index+1] & 0xff));
		                }	                
	            	}
            		String x2LongString = X2LongUtil.toString(high, low, lowLen, exce);
					return x2LongString;
	
	            case INT_ARRAY:
	            	int intArrayLength = dataInput.readInt();
	            	int[] intArray = new int[intArrayLength];
	            	for (int i = 0; i < intArrayLength; i++) {
	            		intArray[i] = dataInput.readInt();
	            	}
	            	return intArray;

	            case UNSUPPORTED_DATATYPE:
	            	// This tag decodes to null without reading any payload.
	            	return null;
	
	            case NULL_WITH_TYPE:
	            	// Skips one boolean, then reads a complete value recursively, including its
	            	// own null flag.
	            	dataInput.readBoolean();
	            	return read(dataInput);
	            	
	            default:
	                throw new RuntimeException("Unknown type: " + type);
	
	        }
    	} catch (Throwable t) {
    		throw new RuntimeException(t);
    	}
    }
    
    /**
     * convert the given object to BigDecimal.
     *
     * @param obj
     *         	Object to be converted
     * @return 
     * 			BigDecimal representation for the object
     */
    public static BigDecimal toBigDecimal(Object obj) {
        // Long and Integer convert exactly. Any other Number goes through doubleValue, so a Float
        // 0.1f becomes 0.100000001490116119384765625. Null returns null, and a non-Number throws.
        if (obj != null) {
            if (obj instanceof BigDecimal) {
                return (BigDecimal)obj;
            } else if (obj instanceof BigInteger) {
                return new BigDecimal((BigInteger)obj);
            } else if (obj instanceof Long) {
                return new BigDecimal(((Long)obj).longValue());
            } else if (obj instanceof Integer) {
                return new BigDecimal(((Integer)obj).intValue());
            } else if (obj instanceof Number) {
                return new BigDecimal(((Number)obj).doubleValue());
            }
            String message = formatConversionError("BigDecimal", obj);
            throw new RuntimeException(message);
        }

        return null;
    }

    /**
     * convert the given object to Time.
     *
     * @param obj
     *         	Object to be converted
     * @return 
     * 			Time representation for the object
     */
    public static Time toTime(Object obj) {
        // A Time is returned as the same instance. Timestamp and Date keep their full millisecond
        // value, including the date part.
        if (obj != null) {
            if (obj instanceof java.sql.Time) {
                return (java.sql.Time) obj;
            } else if (obj instanceof java.sql.Timestamp) {
                Timestamp timestamp = (Timestamp) obj;
                return new java.sql.Time(timestamp.getTime());
            } else if (obj instanceof java.sql.Date) {
                Date date = (Date) obj;
                return new java.sql.Time(date.getTime());
            }
            String message = formatConversionError("Time", obj);
            throw new RuntimeException(message);
        }

        return null;
    }
    
    /**
     * convert the given object to Timestamp.
     *
     * @param obj
     *         	Object to be converted
     * @return 
     * 			Timestamp representation for the object
     */    
    public static java.sql.Timestamp toTimestamp(Object obj) {
        // A Timestamp is returned as the same instance. Other inputs keep their full millisecond
        // value.
        if (obj != null) {
            if (obj instanceof java.sql.Time) {
                return new java.sql.Timestamp(((java.sql.Time)obj).getTime());
            } else if (obj instanceof java.sql.Timestamp) {
                return (java.sql.Timestamp) obj;
            } else if (obj instanceof java.sql.Date) {
                return new java.sql.Timestamp(((Date) obj).getTime());
            }
            String message = formatConversionError("Timestamp", obj);
            throw new RuntimeException(message);
        }

        return null;
    }

    /**
     * convert the given object to Date.
     *
     * @param obj
     *         	Object to be converted
     * @return 
     * 			Date representation for the object
     */    
    public static Date toDate(Object obj) {
        // Always returns a new Date, even for a Date input, and keeps any time-of-day part of the
        // milliseconds.
        if (obj != null) {
            if (obj instanceof java.sql.Time) {
                return new java.sql.Date(((java.sql.Time)obj).getTime());
            } else if (obj instanceof java.sql.Timestamp) {
                return new java.sql.Date(((java.sql.Timestamp) obj).getTime());
            } else if (obj instanceof java.sql.Date) {
            	return new java.sql.Date(((Date) obj).getTime());
            }
            String message = formatConversionError("Date", obj);
            throw new RuntimeException(message);
        }

        return null;
    }    

    private static String formatConversionError(String targetType, Object sourceObj) {
    	// MessageFormat renders Number and java.util.Date arguments with locale formats rather
    	// than toString.
    	return MessageFormat.format("Can not convert {0} to {1}", sourceObj, targetType);
    }

    /**
     * Tag values are stored in the data and decoded by read(), so changing or reusing one breaks
     * decoding of existing bytes. A tag equal to a literal label in read() would not compile as a
     * duplicate case.
     */
    private static final byte SHORT = 0;

    private static final byte STRING = 1;

    private static final byte BYTE = 16;

    private static final byte BOOLEAN = 8;

    private static final byte LONG = 17;

    private static final byte FLOAT = 3;

    private static final byte DOUBLE = 4;

    private static final byte DATE = 5;

    private static final byte TIME = 6;

    private static final byte TIMESTAMP = 7;

    private static final byte CHARACTER = 13;

    private static final byte COMPARABLE_ARRAY = 9;

    private static final byte BIG_DECIMAL = 12;

    private static final byte BIG_INTEGER = 25;

    private static final byte BYTEA = 14;

    private static final byte BFILE = 33;

    private static final byte BLOB = 20;

    private static final byte CLOB = 21;

    private static final byte INT_ARRAY = 34;

    // if the data is null, NULL is used to indicate
    private static final byte NULL = -1;

    /**
     * These two tags are only read, never written by write().
     */
    private static final byte NULL_WITH_TYPE = 44;

    private static final byte UNSUPPORTED_DATATYPE = 45;
}
