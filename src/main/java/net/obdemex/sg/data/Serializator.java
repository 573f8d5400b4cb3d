/*
 * Converts lists of relations, strings, integers and triggers to and from byte arrays with the
 * Java data streams, and converts triggers to and from a delimited string. Each binary format is
 * plain records written back to back with no count or header, so a reader keeps decoding until the
 * input runs out. Each method returns null for null input, and a binary serializer also returns
 * null after logging a write error. Trigger zones go through one WKB writer and one WKB reader per
 * thread.
 */
package net.obdemex.sg.data;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.SGException;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.io.SimpleWKBReader;
import net.obdemex.sg.geom.io.SimpleWKBWriter;
import net.obdemex.sg.log.SGLog;

public class Serializator {
    private static final String TAG = "Serializator";

    /**
     * Each thread gets its own writer, created lazily on its first get(), so an instance is never
     * shared across threads.
     */
    public static final ThreadLocal<SimpleWKBWriter> wkbWriter = new ThreadLocal<SimpleWKBWriter>() {
        @Override
        protected SimpleWKBWriter initialValue() {
            return new SimpleWKBWriter();
        }
    };

    /**
     * Per-thread reader, created lazily on first get() like the writer above.
     */
    public static final ThreadLocal<SimpleWKBReader> wkbReader = new ThreadLocal<SimpleWKBReader>() {
        @Override
        protected SimpleWKBReader initialValue() {
            return new SimpleWKBReader();
        }
    };

    /**
     * Serializer for List <Relation>
     *
     * @param relations - relations
     * @return byte array
     */
    public static byte[] serializeRelations(List<Relation> relations) {
        if (relations != null) {
            // Each relation takes exactly five bytes: a 4-byte big-endian child id and one type
            // byte. For three relations the buffer starts at 15 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(relations.size() * 5);
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                for (Relation rel : relations) {
                    dos.writeInt(rel.getChildId());
                    // Only the low 8 bits of the type are kept. Child id 7 with type 2 becomes 00
                    // 00 00 07 02.
                    dos.writeByte(rel.getType());
                }
                // An empty list gives an empty array, not null.
                return baos.toByteArray();
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on serializing relations", ex);
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Deserializer of byte array to List <Relation>
     *
     * @param bytes - bytes array
     * @return List <Relation>
     */
    public static List<Relation> deserializeRelations(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            List<Relation> result = new ArrayList<Relation>();
            try {
                // Reading stops when no bytes remain. A trailing partial record of fewer than five
                // bytes raises EOFException, which is logged, and the relations read before it are
                // still returned.
                while (dis.available() > 0) {
                    Integer childId = dis.readInt();
                    // readByte is signed, so a type written as 200 comes back as -56.
                    Integer type = (int) dis.readByte();
                    result.add(new Relation(childId, type));
                }
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on deserializing relations", ex);
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Serializer for List <String>
     *
     * @param strings - list of serialized objects
     * @return byte array
     */
    public static byte[] serializeStringList(List<String> strings) {
        if (strings != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                for (String str : strings) {
                    // writeUTF writes a 2-byte length and then modified UTF-8, so "ab" becomes 00
                    // 02 61 62. A string over 65535 encoded bytes throws UTFDataFormatException,
                    // which is caught below and yields null.
                    dos.writeUTF(str);
                }
                return baos.toByteArray();
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on serializing string list", ex);
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Deserializer of byte array to List <String>
     *
     * @param bytes - byte array
     * @return List <String>
     */
    public static List<String> deserializeStringList(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            List<String> result = new ArrayList<String>();
            try {
                // As with relations, a truncated last string ends the loop through a logged
                // exception, and the strings before it are kept.
                while (dis.available() > 0) {
                    String str = dis.readUTF();
                    result.add(str);
                }
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on deserializing string list", ex);
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Serializer for List <Integer>
     *
     * @param ints - list of serialized objects
     * @return byte array
     */
    public static byte[] serializeIntList(List<Integer> ints) {
        if (ints != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                for (Integer val : ints) {
                    // Four big-endian bytes per value: [1, -1] becomes 00 00 00 01 FF FF FF FF.
                    dos.writeInt(val);
                }
                return baos.toByteArray();
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on serializing integer list", ex);
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Deserializer of byte array to List <Integer>
     *
     * @param bytes - byte array
     * @return List <Integer>
     */
    public static List<Integer> deserializeIntList(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            List<Integer> result = new ArrayList<Integer>();
            try {
                // A byte count that is not a multiple of four leaves a tail that fails with
                // EOFException. That failure is logged, and the earlier values are returned.
                while (dis.available() > 0) {
                    Integer val = dis.readInt();
                    result.add(val);
                }
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on deserializing integer list", ex);
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Serializer for List <Trigger>
     *
     * @param triggers - list of serialized objects
     * @return byte array
     */
    public static byte[] serializeTriggers(List<Trigger> triggers) {
        if (triggers == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Each record is one directions byte followed by the zone's WKB, with no length
            // prefix. Reading it back therefore depends on the WKB reader consuming exactly the
            // bytes of one geometry.
            for (Trigger trigger : triggers) {
                dos.writeByte(trigger.getDirections());
                wkbWriter.get().write(trigger.getZone(), dos);
            }
            return baos.toByteArray();
        } catch (IOException ex) {
            SGLog.e(TAG, "Error on serializing triggers", ex);
        } catch (SGException ex) {
            SGLog.e(TAG, "Error on serializing triggers", ex);
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Deserializer of byte array to List <Trigger>
     *
     * @param bytes - byte array
     * @return List <Trigger>
     */
    public static List<Trigger> deserializeTriggers(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            List<Trigger> result = new ArrayList<Trigger>();
            try {
                // Each loop pass undoes one record from serializeTriggers in the same order: a
                // byte, then a geometry read from the same stream position.
                while (dis.available() > 0) {

                    Byte directions = dis.readByte();
                    Geometry zone = wkbReader.get().read(dis);

                    result.add(new Trigger(directions, zone));
                }
            } catch (IOException ex) {
                SGLog.e(TAG, "Error on deserializing triggers", ex);
            } catch (SGException ex) {
                SGLog.e(TAG, "Error on deserializing triggers", ex);
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Serializer for List <Trigger> to a string of type/data pairs
     *
     * @param triggers - list of serialized objects
     * @return String object
     */
    public static String serializeStringTriggers(List<Trigger> triggers) {
        // Unlike the binary serializers, an empty list gives null here rather than an empty
        // result.
        if (triggers == null || triggers.size() == 0) {
            return null;
        } else {
            // The output is ">>>" followed by "type<<<data>>>" per trigger, so type "A" with data
            // "x" gives ">>>A<<<x>>>". StringBuilder.append writes a null field as "null".
            StringBuilder result = new StringBuilder(">>>");
            for (Trigger trigger : triggers) {
                result.append(trigger.type);
                result.append("<<<");
                result.append(trigger.data);
                result.append(">>>");
            }
            return result.toString();
        }
    }

    /**
     * Deserializer of String to List <Trigger>
     *
     * @param input - serialized string
     * @return List <Trigger>, or null for empty input
     */
    public static List<Trigger> deserializeStringTriggers(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            List<Trigger> result = new ArrayList<Trigger>();
            // The delimiters contain no regex metacharacters, so split treats them literally.
            // ">>>A<<<x>>>" splits into "" and "A<<<x", and the leading empty piece is skipped
            // below.
            String[] triggers = input.split(">>>");
            for (String strTrigger : triggers) {
                if (!TextUtils.isEmpty(strTrigger)) {
                    String[] parts = strTrigger.split("<<<");
                    // A piece is kept only if it splits into exactly a type and a data part.
                    // "A<<<" yields just ["A"] because split drops trailing empty strings, and
                    // data containing "<<<" yields three parts, so both are dropped.
                    if (parts.length == 2) {
                        Trigger trigger = new Trigger(parts[0], parts[1]);
                        result.add(trigger);
                    }
                }
            }
            return result;
        }
    }

}
