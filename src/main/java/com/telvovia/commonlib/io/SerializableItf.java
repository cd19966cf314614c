/*
 * Defines a contract for objects that write their own state to a SerializableOutputStream and read
 * it back from a SerializableInputStream. It also holds static helpers that turn such objects into
 * byte arrays or Base64 text and back, copy an object by a write-then-read round trip, and compare
 * two objects by their serialized bytes. A version-byte pair lets an implementation write a format
 * version first and refuse unknown versions when reading. A self test writes random primitives,
 * byte arrays, strings and nested item trees into memory, reads them back in the same order, and
 * logs whether every value matched.
 */
package com.telvovia.commonlib.io;

import android.text.TextUtils;
import android.util.Base64;

import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Uuid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

/**
 * Implementations pair the two methods below: whatever writeToStream writes, readFromStream must
 * read back with the matching read calls in the same order, as Item shows.
 */
public interface SerializableItf {
    /**
     * Writes this object's state to the stream; the order of the write calls is the layout that
     * readFromStream has to follow.
     */
    void writeToStream(SerializableOutputStream ostream) throws IOException;

    /**
     * Fills this instance from the stream, consuming exactly what writeToStream produced, field by
     * field and in the same order.
     */
    void readFromStream(SerializableInputStream istream) throws IOException;

    /**
     * Static helpers that build in-memory streams around byte arrays, so callers never manage the
     * stream objects themselves.
     */
    class Utils {
        /**
         * Writes the version as a single byte, meant to come before an object's fields so
         * deserializeDataFormatVersion can check it when reading.
         */
        public static void serializeDataFormatVersion(final SerializableOutputStream ostream, final byte version)
                throws IOException {
            ostream.writeByte(version);
        }

        /**
         * Reads one byte and returns it only if it equals one of the listed variants; for example,
         * with variants 1 and 2 and a stored byte of 3 it throws "Unsupported version: 3". With no
         * variants passed, every version is rejected. The byte is consumed even when it is
         * rejected.
         */
        public static byte deserializeDataFormatVersion(final SerializableInputStream istream, final byte... variants)
                throws IOException {
            final byte version = istream.readByte();
            for (byte variant : variants) {
                if (variant == version) {
                    return version;
                }
            }
            throw new IOException("Unsupported version: " + version);
        }

        /**
         * Serializes one object into a fresh in-memory buffer through writeSerializableObject and
         * returns the bytes; if the write throws, the stream is still closed and the exception
         * passes on to the caller.
         */
        public static byte[] serializeObject(final SerializableItf object)
                throws IOException {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final SerializableOutputStream serializableOutputStream = new SerializableOutputStream(byteArrayOutputStream);
            try {
                serializableOutputStream.writeSerializableObject(object);
            } finally {
                try {
                    // Any error from close is swallowed so that it cannot hide the result or an
                    // earlier write exception.
                    serializableOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            // The bytes are taken only after close, so anything close still writes out is part of
            // the result.
            return byteArrayOutputStream.toByteArray();
        }

        /**
         * Reads one object from the buffer, starting at offset and running to the end of the
         * array; for a 10-byte buffer and offset 4 the stream sees the last 6 bytes. The given
         * instance is handed on to readSerializableObject as the type argument. A null buffer
         * fails with a NullPointerException on its length.
         */
        public static <T extends SerializableItf> T deserializeObject(final T type,
                                                                      final byte[] serializedObjBuffer,
                                                                      final int offset)
                throws IOException {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedObjBuffer,
                    offset, serializedObjBuffer.length - offset);
            final SerializableInputStream serializableInputStream = new SerializableInputStream(byteArrayInputStream);
            try {
                return serializableInputStream.readSerializableObject(type);
            } finally {
                try {
                    serializableInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Same buffer window as the overload above, but the type is given as a Class, which
         * duplicateObject relies on.
         */
        public static <T extends SerializableItf> T deserializeObject(final Class<T> clazz,
                                                                      final byte[] serializedObjBuffer,
                                                                      final int offset) throws IOException {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedObjBuffer,
                    offset, serializedObjBuffer.length - offset);
            final SerializableInputStream serializableInputStream = new SerializableInputStream(byteArrayInputStream);
            try {
                return serializableInputStream.readSerializableObject(clazz);
            } finally {
                try {
                    serializableInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Base64 text of serializeObject's bytes. The DEFAULT flag lets the encoder wrap long
         * output into lines; the decoders below use the same flag, so the two sides match.
         */
        public static String serializeObjectToString(final SerializableItf object) throws IOException {
            return Base64.encodeToString(serializeObject(object), Base64.DEFAULT);
        }

        /**
         * Decodes the Base64 text and reads from offset 0; text that is not valid Base64 makes
         * Android's decoder throw IllegalArgumentException rather than IOException.
         */
        public static <T extends SerializableItf> T deserializeObject(final T withType, final String string)
                throws IOException {
            return deserializeObject(withType, Base64.decode(string, Base64.DEFAULT), 0);
        }

        /**
         * Class-based twin of the overload above, with the same decoding and offset 0.
         */
        public static <T extends SerializableItf> T deserializeObject(final Class<T> clazz, final String string)
                throws IOException {
            return deserializeObject(clazz, Base64.decode(string, Base64.DEFAULT), 0);
        }

        /**
         * Deep copy made by a full serialize-then-deserialize round trip, using the runtime class,
         * so the copy has the same concrete type as the source; a null input returns null without
         * touching any stream. The cast is unchecked but holds, because getClass of a T is a Class
         * of T or of a subclass.
         */
        public static <T extends SerializableItf> T duplicateObject(final T object)
                throws IOException {
            return object != null ? deserializeObject((Class<T>) object.getClass(), serializeObject(object), 0) : null;
        }

        /**
         * Two nulls are equal and one null is unequal; otherwise the objects are equal exactly
         * when their serialized bytes match, so fields that writeToStream leaves out play no part.
         */
        public static boolean equals(final SerializableItf object1, final SerializableItf object2) {
            if (object1 == null || object2 == null) {
                return object1 == null && object2 == null;
            }
            try {
                // Any exception during either serialization falls through to false, so an object
                // that cannot be serialized never equals anything, not even itself.
                return Arrays.equals(serializeObject(object1), serializeObject(object2));
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Self test that reports only through the logger; every failure is logged and returns early,
     * and nothing is thrown to the caller.
     */
    class UnitTest {
        /**
         * Unseeded, so each run uses different data, and a failing run cannot be replayed from a
         * seed.
         */
        private static final Random RANDOM = new Random();
        private static final Log.Logger LOGGER = new Log.Logger(UnitTest.class);

        /**
         * Runs the two tests in sequence; the second runs even if the first logs a failure,
         * because each just returns.
         */
        public static void runTests() {
            testPrimitives();
            testSerializables();
        }

        /**
         * Writes every value group in a fixed order into one stream, then reads the groups back in
         * the same order and checks each value, so the read side must stay in step with the write
         * side.
         */
        private static void testPrimitives() {
            LOGGER.d("PRIMITIVES SERIALIZATION TEST STARTED");
            final boolean[] boolValues = {true, false};
            // Boundary values plus their halves; Byte.MIN_VALUE / 2 is -64 and Byte.MAX_VALUE / 2
            // is 63, and the int and long tables add the same pattern for each narrower type.
            final byte[] byteValues = {Byte.MIN_VALUE, Byte.MIN_VALUE / 2, -1, 0, 1, Byte.MAX_VALUE / 2, Byte.MAX_VALUE};
            final int[] intValues = {Integer.MIN_VALUE, Integer.MIN_VALUE / 2, Short.MIN_VALUE, Short.MIN_VALUE / 2,
                    Byte.MIN_VALUE, Byte.MIN_VALUE / 2, -1, 0, 1, Byte.MAX_VALUE / 2, Byte.MAX_VALUE,
                    Short.MAX_VALUE / 2, Short.MAX_VALUE, Integer.MAX_VALUE / 2, Integer.MAX_VALUE};
            final long[] longValues = {Long.MIN_VALUE, Long.MIN_VALUE / 2, Integer.MIN_VALUE, Integer.MIN_VALUE / 2,
                    Short.MIN_VALUE, Short.MIN_VALUE / 2,
                    Byte.MIN_VALUE, Byte.MIN_VALUE / 2, -1, 0, 1, Byte.MAX_VALUE / 2, Byte.MAX_VALUE,
                    Short.MAX_VALUE / 2, Short.MAX_VALUE, Integer.MAX_VALUE / 2, Integer.MAX_VALUE,
                    Long.MAX_VALUE / 2, Long.MAX_VALUE};

            // Large random blocks: 10240 booleans, 20480 bytes, 40960 ints and 81920 longs.
            final boolean[] treeBoolValues = new boolean[10 * 1024];
            final byte[] treeByteValues = new byte[20 * 1024];
            final int[] treeIntValues = new int[40 * 1024];
            final long[] treeLongValues = new long[80 * 1024];
            // 1024 rows of 1024 bytes, which is 1 MiB before the loop below replaces some rows
            // with null.
            final byte[][] bytesValues = new byte[1024][1024];
            final String[] strings = new String[1024];

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final SerializableOutputStream serializableOutputStream = new SerializableOutputStream(byteArrayOutputStream);

            LOGGER.d("TEST DATA GENERATION");
            for (int i = 0; i < treeBoolValues.length; i++) {
                treeBoolValues[i] = RANDOM.nextBoolean();
            }
            for (int i = 0; i < treeByteValues.length; i++) {
                // Masking with 0xff and casting keeps the low 8 bits, so every byte value from
                // -128 to 127 can appear.
                treeByteValues[i] = (byte) (RANDOM.nextInt() & 0xff);
            }
            for (int i = 0; i < treeIntValues.length; i++) {
                treeIntValues[i] = RANDOM.nextInt();
            }
            for (int i = 0; i < treeLongValues.length; i++) {
                treeLongValues[i] = RANDOM.nextLong();
            }
            for (int i = 0; i < bytesValues.length; i++) {
                if (RANDOM.nextBoolean()) {
                    for (int k = 0; k < bytesValues[i].length; k++) {
                        bytesValues[i][k] = (byte) (RANDOM.nextInt() & 0xff);
                    }
                } else {
                    // About half of the rows become null, so the test also covers writeBytes and
                    // readBytes on null arrays.
                    bytesValues[i] = null;
                }
            }
            for (int i = 0; i < strings.length; i++) {
                // About half of the strings are null, for the same reason as the byte rows.
                strings[i] = RANDOM.nextBoolean() ? Uuid.genUuid() : null;
            }

            LOGGER.d("SERIALIZATION STARTED");
            try {
                for (boolean value : boolValues) {
                    serializableOutputStream.writeBoolean(value);
                }
                // The size is cumulative, so each step's share is the difference from the previous
                // log line.
                LOGGER.d("SERIALIZATION STEP 1: serialized " + byteArrayOutputStream.size() + " bytes");

                for (byte value : byteValues) {
                    serializableOutputStream.writeByte(value);
                }
                LOGGER.d("SERIALIZATION STEP 2: serialized " + byteArrayOutputStream.size() + " bytes");

                for (int value : intValues) {
                    serializableOutputStream.writeInt(value);
                }
                LOGGER.d("SERIALIZATION STEP 3: serialized " + byteArrayOutputStream.size() + " bytes");

                for (long value : longValues) {
                    serializableOutputStream.writeLong(value);
                }
                LOGGER.d("SERIALIZATION STEP 4: serialized " + byteArrayOutputStream.size() + " bytes");

                for (boolean value : treeBoolValues) {
                    serializableOutputStream.writeBoolean(value);
                }
                LOGGER.d("SERIALIZATION STEP 5: serialized " + byteArrayOutputStream.size() + " bytes");

                for (byte value : treeByteValues) {
                    serializableOutputStream.writeByte(value);
                }
                LOGGER.d("SERIALIZATION STEP 6: serialized " + byteArrayOutputStream.size() + " bytes");

                for (int value : treeIntValues) {
                    serializableOutputStream.writeInt(value);
                }
                LOGGER.d("SERIALIZATION STEP 7: serialized " + byteArrayOutputStream.size() + " bytes");

                for (long value : treeLongValues) {
                    serializableOutputStream.writeLong(value);
                }
                LOGGER.d("SERIALIZATION STEP 8: serialized " + byteArrayOutputStream.size() + " bytes");

                for (byte[] value : bytesValues) {
                    serializableOutputStream.writeBytes(value);
                }
                LOGGER.d("SERIALIZATION STEP 9: serialized " + byteArrayOutputStream.size() + " bytes");

                for (String value : strings) {
                    serializableOutputStream.writeString(value);
                }
                LOGGER.d("SERIALIZATION STEP 10: serialized " + byteArrayOutputStream.size() + " bytes");

            } catch (Exception exc) {
                // A write failure skips the whole read phase; the finally block below still closes
                // the output stream.
                LOGGER.e("TEST FAILED", exc);
                return;
            } finally {
                try {
                    serializableOutputStream.close();
                } catch (Exception ignored) {
                }
            }

            // Logged after close, so the count includes anything that close wrote.
            LOGGER.d("SERIALIZATION FINISHED: serialized " + byteArrayOutputStream.size() + " bytes");
            LOGGER.d("DESERIALIZATION STARTED");

            // The read side works on a copy of the written bytes, from offset 0 to the end.
            final byte[] serializedData = byteArrayOutputStream.toByteArray();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedData, 0,
                    serializedData.length);
            final SerializableInputStream serializableInputStream = new SerializableInputStream(byteArrayInputStream);

            try {
                // available() on the underlying byte stream shows how much is left before each
                // step; comparing these with the write-side sizes shows which step consumed a
                // different amount.
                LOGGER.d("DESERIALIZATION STEP 1: " + byteArrayInputStream.available() + " bytes remained");
                // Each loop walks the same array the matching write loop used, so the first value
                // that differs names the step where the layouts diverge.
                for (boolean expectedValue : boolValues) {
                    final boolean value = serializableInputStream.readBoolean();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 1");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 2: " + byteArrayInputStream.available() + " bytes remained");
                for (byte expectedValue : byteValues) {
                    final byte value = serializableInputStream.readByte();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 2");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 3: " + byteArrayInputStream.available() + " bytes remained");
                for (int expectedValue : intValues) {
                    final int value = serializableInputStream.readInt();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 3");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 4: " + byteArrayInputStream.available() + " bytes remained");
                for (long expectedValue : longValues) {
                    final long value = serializableInputStream.readLong();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 4");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 5: " + byteArrayInputStream.available() + " bytes remained");
                for (boolean expectedValue : treeBoolValues) {
                    final boolean value = serializableInputStream.readBoolean();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 5");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 6: " + byteArrayInputStream.available() + " bytes remained");
                for (byte expectedValue : treeByteValues) {
                    final byte value = serializableInputStream.readByte();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 6");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 7: " + byteArrayInputStream.available() + " bytes remained");
                for (int expectedValue : treeIntValues) {
                    final int value = serializableInputStream.readInt();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 7");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 8: " + byteArrayInputStream.available() + " bytes remained");
                for (long expectedValue : treeLongValues) {
                    final long value = serializableInputStream.readLong();
                    if (value != expectedValue) {
                        LOGGER.e("TEST FAILED ON STEP 8");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 9: " + byteArrayInputStream.available() + " bytes remained");
                for (byte[] expectedValue : bytesValues) {
                    final byte[] value = serializableInputStream.readBytes();
                    // Arrays.equals treats two nulls as equal and a null against an array as
                    // unequal, so null rows must come back as null.
                    if (!Arrays.equals(value, expectedValue)) {
                        LOGGER.e("TEST FAILED ON STEP 9");
                        return;
                    }
                }

                LOGGER.d("DESERIALIZATION STEP 10: " + byteArrayInputStream.available() + " bytes remained");
                for (String expectedValue : strings) {
                    final String value = serializableInputStream.readString();
                    // TextUtils.equals is null-aware, so a null string must read back as null and
                    // not as empty.
                    if (!TextUtils.equals(value, expectedValue)) {
                        LOGGER.e("TEST FAILED ON STEP 10");
                        return;
                    }
                }
                // Logs how many bytes the reads left unconsumed after the last step.
                LOGGER.d("DESERIALIZATION FINISHED: " + serializableInputStream.available() + " bytes remained");

            } catch (Exception exc) {
                // A read error, such as running out of data, logs the exception and returns before
                // the pass message.
                LOGGER.e("TEST FAILED", exc);
                return;
            } finally {
                try {
                    serializableInputStream.close();
                } catch (Exception ignored) {
                }
            }
            // Reached only when all ten read loops matched every value.
            LOGGER.d("TEST PASSED");
        }

        /**
         * Round-trips a list of 256 random Item trees through writeSerializableList and
         * readSerializableList, then compares the lists item by item.
         */
        private static void testSerializables() {
            LOGGER.d("NESTED SERIALIZATION TEST STARTED");
            final LinkedList<ItemWrapper.Item> value = new LinkedList<>();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final SerializableOutputStream serializableOutputStream = new SerializableOutputStream(byteArrayOutputStream);

            LOGGER.d("TEST DATA GENERATION");
            for (int i = 0; i < 256; i++) {
                value.add(ItemWrapper.Item.generate());
            }

            LOGGER.d("SERIALIZATION STARTED");
            try {
                // Writes the whole list in one call; each Item's nested arrays and lists are
                // written through its own writeToStream.
                serializableOutputStream.writeSerializableList(value);
            } catch (Exception exc) {
                LOGGER.e("TEST FAILED", exc);
                return;
            } finally {
                try {
                    serializableOutputStream.close();
                } catch (Exception ignored) {
                }
            }

            LOGGER.d("SERIALIZATION FINISHED: serialized " + byteArrayOutputStream.size() + " bytes");
            LOGGER.d("DESERIALIZATION STARTED");

            final byte[] serializedData = byteArrayOutputStream.toByteArray();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedData, 0,
                    serializedData.length);
            final SerializableInputStream serializableInputStream = new SerializableInputStream(byteArrayInputStream);

            try {
                final LinkedList<ItemWrapper.Item> checkValue = serializableInputStream
                        .readSerializableList(LinkedList.class, ItemWrapper.Item.class);
                // A size mismatch is checked first so that the index loop below never reads past
                // the end of checkValue.
                if (value.size() != checkValue.size()) {
                    LOGGER.e("TEST FAILED");
                    return;
                }
                for (int i = 0; i < value.size(); i++) {
                    // The static equalsTo is used because list entries may be null.
                    if (!ItemWrapper.Item.equalsTo(value.get(i), checkValue.get(i))) {
                        LOGGER.e("TEST FAILED");
                        return;
                    }
                }
                // Logs how many bytes were left after the list was read.
                LOGGER.d("DESERIALIZATION FINISHED: " + serializableInputStream.available() + " bytes remained");
            } catch (Exception exc) {
                LOGGER.e("TEST FAILED", exc);
                return;
            } finally {
                try {
                    serializableInputStream.close();
                } catch (Exception ignored) {
                }
            }
            LOGGER.d("TEST PASSED");

        }

        /**
         * Holder for the test's sample type.
         */
        private static class ItemWrapper {
            /**
             * Test type that covers every write and read call the primitive test uses, plus nested
             * arrays and lists of itself.
             */
            private static class Item implements SerializableItf {
                /**
                 * Depth limit for generate: sNesting is a static counter shared by all recursive
                 * calls. A top-level call runs at level 1 and its children at level 2, both of
                 * which may still get an array or list; level 3 items fail the check, so trees are
                 * at most three levels deep.
                 */
                private static final int MAX_NESTING = 2;
                private static int sNesting = 0;

                /**
                 * Field defaults hold for anything generate leaves unset; the string, byte array,
                 * array and list stay null when the coin flips skip them.
                 */
                private boolean mBoolValue = false;
                private byte mByteValue = 0;
                private int mIntValue = 0;
                private long mLongValue = 0;
                private String mString = null;
                private byte[] mByteArray = null;
                private Item[] mSerializableArray = null;
                private ArrayList<Item> mSerializableList = null;

                /**
                 * Writes the fields in a fixed order that readFromStream mirrors call for call.
                 */
                @Override
                public void writeToStream(final SerializableOutputStream ostream) throws IOException {
                    ostream.writeBoolean(mBoolValue);
                    ostream.writeByte(mByteValue);
                    ostream.writeInt(mIntValue);
                    ostream.writeLong(mLongValue);
                    ostream.writeString(mString);
                    ostream.writeBytes(mByteArray);
                    ostream.writeSerializableArray(mSerializableArray);
                    ostream.writeSerializableList(mSerializableList);
                }

                /**
                 * Reads the fields in the same order and types that writeToStream wrote; changing
                 * one method without the other shifts every later field.
                 */
                @Override
                public void readFromStream(final SerializableInputStream istream) throws IOException {
                    mBoolValue = istream.readBoolean();
                    mByteValue = istream.readByte();
                    mIntValue = istream.readInt();
                    mLongValue = istream.readLong();
                    mString = istream.readString();
                    mByteArray = istream.readBytes();
                    mSerializableArray = istream.readSerializableArray(Item.class);
                    // The raw ArrayList.class names the list type to build, with Item as the
                    // element type.
                    mSerializableList = istream.readSerializableList(ArrayList.class, Item.class);
                }

                /**
                 * Builds one random Item, recursing into generate for array and list elements
                 * while the nesting limit allows it.
                 */
                private static Item generate() {
                    Item result = null;
                    // Raised before any children are built so that the recursive calls see the
                    // deeper level; the finally block lowers it again even if an exception
                    // escapes.
                    ++sNesting;
                    try {
                        result = new Item();
                        result.mBoolValue = RANDOM.nextBoolean();
                        result.mByteValue = (byte) (RANDOM.nextInt() & 0xff);
                        result.mIntValue = RANDOM.nextInt();
                        result.mLongValue = RANDOM.nextLong();
                        if (RANDOM.nextBoolean()) {
                            // The random byte is widened and passed to Math.abs, so lengths run
                            // from 0 to 128; a byte of -128 gives 128, and 0 gives an empty but
                            // non-null array.
                            result.mByteArray = new byte[Math.abs((byte) (RANDOM.nextInt() & 0xff))];
                            for (int i = 0; i < result.mByteArray.length; i++) {
                                result.mByteArray[i] = (byte) (RANDOM.nextInt() & 0xff);
                            }
                        }
                        if (RANDOM.nextBoolean()) {
                            result.mString = Uuid.genUuid();
                        }
                        // The array is created only on a coin flip and only while the depth allows
                        // it; otherwise the field stays null.
                        if (RANDOM.nextBoolean() && sNesting <= MAX_NESTING) {
                            result.mSerializableArray = new Item[Math.abs((byte) (RANDOM.nextInt() & 0xff))];
                            for (int i = 0; i < result.mSerializableArray.length; i++) {
                                // About half of the slots are null, which exercises null elements
                                // in writeSerializableArray.
                                result.mSerializableArray[i] = RANDOM.nextBoolean() ? generate() : null;
                            }
                        }
                        if (RANDOM.nextBoolean() && sNesting <= MAX_NESTING) {
                            // Same 0 to 128 range as the array length above; an empty list can
                            // occur and is distinct from a null list.
                            int childCount = Math.abs((byte) (RANDOM.nextInt() & 0xff));
                            result.mSerializableList = new ArrayList<>();
                            for (int i = 0; i < childCount; i++) {
                                result.mSerializableList.add(RANDOM.nextBoolean() ? generate() : null);
                            }
                        }
                    } finally {
                        --sNesting;
                    }
                    return result;
                }

                /**
                 * Field-by-field comparison: the same reference is equal, null is unequal, and
                 * nested arrays and lists are compared element by element through the static
                 * equalsTo, which handles null elements.
                 */
                public boolean equalsTo(final Item value) {
                    if (value != this) {
                        if (value == null) {
                            return false;
                        }
                        if (mBoolValue != value.mBoolValue) {
                            return false;
                        }
                        if (mByteValue != value.mByteValue) {
                            return false;
                        }
                        if (mIntValue != value.mIntValue) {
                            return false;
                        }
                        if (mLongValue != value.mLongValue) {
                            return false;
                        }
                        if (!TextUtils.equals(mString, value.mString)) {
                            return false;
                        }
                        if (!Arrays.equals(mByteArray, value.mByteArray)) {
                            return false;
                        }
                        // These two checks reject a null on only one side, so the length
                        // comparison below only runs when both arrays exist.
                        if (mSerializableArray != null && value.mSerializableArray == null) {
                            return false;
                        }
                        if (mSerializableArray == null && value.mSerializableArray != null) {
                            return false;
                        }
                        if (mSerializableArray != null) {
                            if (mSerializableArray.length != value.mSerializableArray.length) {
                                return false;
                            }
                            for (int i = 0; i < mSerializableArray.length; i++) {
                                if (!equalsTo(mSerializableArray[i], value.mSerializableArray[i])) {
                                    return false;
                                }
                            }
                        }
                        // Same one-sided null check for the lists before their sizes are compared.
                        if (mSerializableList != null && value.mSerializableList == null) {
                            return false;
                        }
                        if (mSerializableList == null && value.mSerializableList != null) {
                            return false;
                        }
                        if (mSerializableList != null) {
                            if (mSerializableList.size() != value.mSerializableList.size()) {
                                return false;
                            }
                            for (int i = 0; i < mSerializableList.size(); i++) {
                                if (!equalsTo(mSerializableList.get(i), value.mSerializableList.get(i))) {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }

                /**
                 * Null-aware entry point: two nulls are equal, a null against an Item is unequal,
                 * and otherwise the instance comparison decides.
                 */
                public static boolean equalsTo(final Item value1, final Item value2) {
                    return value1 != null ? value1.equalsTo(value2) : value2 == null;
                }
            }
        }
    }
}
