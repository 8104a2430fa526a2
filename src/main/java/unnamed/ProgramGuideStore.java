/*
 * Keeps a program guide in two MIDP record stores. The "channels" store uses fixed record ids: 1
 * for the version and validity window, 2 for the serialized channel grid, 3 for the list of
 * program ids that have detail records, and 4 for usage counters. The "programs" store holds one
 * detail record per program, found through the position of its id in recordIds. load must run
 * first to open both stores and read the counters, and close writes the counters back before
 * dropping the stores. Failures are swallowed everywhere, leaving fields unchanged or returning
 * null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class ProgramGuideStore implements ServiceCatalog
{
	private RecordStore channelStore;
	private RecordStore programStore;
	/**
	 * Index i in this list corresponds to record id i + 1 in programStore, which relies on the
	 * store numbering added records from 1 in order; the list is persisted as channel record 3.
	 */
	private Vector recordIds = new Vector();
	/**
	 * The -1 defaults mark that no header has been loaded, and make isActive false because
	 * validUntil lies before any current time.
	 */
	public int version = -1;
	public long validFrom = -1;
	public long validUntil = -1;

	public int session;
	public long installTime;
	public int usageSeconds;
	public int launchCount;
	public int sentTo16123Count;
	public int sentElsewhereCount;
	/**
	 * Start of the time span not yet counted into usageSeconds; saveState adds the elapsed whole
	 * seconds and moves this forward.
	 */
	private long lastTickMillis;

	public ProgramGuideStore()
	{ super();
		lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * Joins the counters in a fixed order, so installTime 1000, session 2, usage 30, launches 3
	 * and counts 4 and 5 give "1000_2d30t3e4i5".
	 */
	public String stateKey()
	{ return new StringBuffer()
		.append(installTime).append("_")
		.append(session).append("d")
		.append(usageSeconds).append("t")
		.append(launchCount).append("e")
		.append(sentTo16123Count).append("i")
		.append(sentElsewhereCount).toString();
	}

	/**
	 * installTime is kept, and the reset values reach storage only on the next saveState.
	 */
	public void startNewSession()
	{ session++;
		launchCount = 0;
		sentTo16123Count = 0;
		sentElsewhereCount = 0;
		usageSeconds = 0;
	}

	/**
	 * Returns null when name is null or the open fails, which is how close clears both store
	 * references.
	 */
	private RecordStore reopenStore(RecordStore store, String name)
	{ RecordStore result = null;
		try { if (store != null) store.closeRecordStore(); } catch (Exception ex) {}
		try { if (name != null) result = RecordStore.openRecordStore(name, true); } catch (Exception ex) {}
		return result;
	}
	
	/**
	 * saveState must run while channelStore is still open, since it writes record 4 there.
	 */
	public synchronized void close()
	{ saveState();
		channelStore = reopenStore(channelStore, null);
		programStore = reopenStore(programStore, null);
	}
	
	/**
	 * Stores are opened before loadState, which reads record 4. If record 1 is missing, readRecord
	 * returns null, the read throws, and record 3 is never loaded.
	 */
	public synchronized void load()
	{ channelStore = reopenStore(null, "channels");
		programStore  =  reopenStore(null, "programs");
		loadState();

		DataInputStream data = null;
		try
		{ data = readRecord(1, channelStore);
			version = data.readInt();
			validFrom = data.readLong();
			validUntil = data.readLong();
			closeQuietly(data);

			data = readRecord(3, channelStore);
			recordIds.removeAllElements();
			int length = data.readInt();
			for (int i = 0; i < length; i++)
				recordIds.addElement(new Integer(data.readInt()));
			closeQuietly(data);
		}
		catch (Exception ex)
		{ }
	}

	/**
	 * A different version deletes and recreates the whole programs store and empties the id list,
	 * so details of the old guide are dropped and record ids restart at 1.
	 */
	public synchronized void save(int version, long validFrom, long validUntil, Item[][] channels)
	{ if (version != this.version)
		{ try
			{ programStore.closeRecordStore();
				RecordStore.deleteRecordStore("programs");

				programStore = RecordStore.openRecordStore("programs", true);

				recordIds.removeAllElements();
				saveRecordIds();
			}
			catch (Exception ex)
			{}
		}

		// The header fields change even if the deletion above failed.
		this.version = version;
		this.validFrom = validFrom;
		this.validUntil = validUntil;

		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try
		{ byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			// Layout: channel count, then for each channel its item count followed by the items.
			dataStream.writeInt(channels.length);
			for (int i = 0; i < channels.length; i++)
			{ dataStream.writeInt(channels[i].length);
				for (int j = 0; j < channels[i].length; j++)
					Item.write(dataStream, channels[i][j]);
			}
			dataStream.close();
			byteStream.close();
			// Record 2 is written before record 1. On an empty store writeRecord first adds a
			// placeholder as id 1, then the grid as id 2, and the header below replaces id 1 with
			// setRecord.
			writeRecord(byteStream.toByteArray(), 2, channelStore);

			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(version);
			dataStream.writeLong(validFrom);
			dataStream.writeLong(validUntil);
			dataStream.close();
			byteStream.close();
			writeRecord(byteStream.toByteArray(), 1, channelStore);

			// The returned handles replace the old ones and become null if reopening fails.
			channelStore = reopenStore(channelStore, "channels");
			programStore = reopenStore(programStore, "programs");
		}
		catch (Exception ex)
		{}
		finally
		{ closeQuietly(dataStream);
			closeQuietly(byteStream);
		}
	}

	/**
	 * Reads record 4 in the order saveState writes it; any failure, including a missing record,
	 * starts fresh counters with installTime set to now.
	 */
	private synchronized void loadState()
	{ DataInputStream inputStream = null;
		try
		{ inputStream = readRecord(4, channelStore);
			installTime = inputStream.readLong();
			session = inputStream.readInt();
			launchCount = inputStream.readInt();
			usageSeconds = inputStream.readInt();
			sentTo16123Count = inputStream.readInt();
			sentElsewhereCount = inputStream.readInt();
		}
		catch (Exception ex)
		{ installTime = System.currentTimeMillis();
			session = 0;
			launchCount = 0;
			usageSeconds = 0;
			sentTo16123Count = 0;
			sentElsewhereCount = 0;
		}
		finally
		{ closeQuietly(inputStream);
		}
		
		// Every load counts as a launch, so a fresh start yields launchCount 1.
		this.launchCount++;
	}

	private synchronized void saveState()
	{ int finalUsageSeconds = (int) (this.usageSeconds + ((System.currentTimeMillis() - this.lastTickMillis) / 1000L));
		this.lastTickMillis = System.currentTimeMillis();

		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try
		{ byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeLong(installTime);
			dataStream.writeInt(session);
			dataStream.writeInt(launchCount);
			dataStream.writeInt(finalUsageSeconds);
			dataStream.writeInt(sentTo16123Count);
			dataStream.writeInt(sentElsewhereCount);
			dataStream.close();
			byteStream.close();
			writeRecord(byteStream.toByteArray(), 4, channelStore);
		}
		catch (Exception ex)
		{}
		finally
		{ closeQuietly(dataStream);
			closeQuietly(byteStream);
		}
	}

	/**
	 * Writes the list size followed by each id into channel record 3.
	 */
	private synchronized void saveRecordIds()
	{ ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try
		{ byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(recordIds.size());
			for (int i = 0; i < recordIds.size(); i++)
				dataStream.writeInt(((Integer) recordIds.elementAt(i)).intValue());
			dataStream.close();
			byteStream.close();
			writeRecord(byteStream.toByteArray(), 3, channelStore);
		}
		catch (Exception ex)
		{}
		finally
		{ closeQuietly(dataStream);
			closeQuietly(byteStream);
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	public synchronized boolean isActive()
	{ long now = System.currentTimeMillis();
		return now >= this.validFrom && now <= this.validUntil;
	}

	public synchronized Item[][] loadPrograms()
	{ Item[][] channels = null;
		DataInputStream data = null;
		try
		{ data = readRecord(2, channelStore);
			channels = new Item[data.readInt()][];
			for (int i = 0; i < channels.length; i++)
			{ // ids of each group start at a multiple of 2048
				// Channel 2, item 3 gets id 4096 + 3 = 4099; ids stay distinct only while a
				// channel has at most 2048 items.
				int programId = (i << 11);
				channels[i] = new Item[data.readInt()];
				for (int j = 0; j < channels[i].length; j++)
				{
					channels[i][j] = Item.read(data, programId);
					programId++;
				}
			}
		}
		catch (Exception ex)
		{}
		finally
		{ closeQuietly(data);
		}
		// null when record 2 cannot be read; a read failing midway leaves a partly filled array
		// with null entries.
		return channels;
	}

	/**
	 * An id found at position 0 of recordIds is read from programs record 1; an unknown id or a
	 * failed read gives null.
	 */
	public synchronized Item loadDetails(int programId)
	{ Item program = null;
		int recordNo = recordIds.indexOf(new Integer(programId));
		if (recordNo > -1)
		{ DataInputStream inputStream = null;
			try
			{ inputStream = readRecord(recordNo + 1, programStore);
				program = new Item();
				program.index = programId;
				program.kind = inputStream.readUnsignedByte();
				// Reads back the unsigned form of the short written by saveDetails and casts it to
				// short again, restoring the original bits.
				program.start = (short) inputStream.readUnsignedShort();
				program.end = (short) inputStream.readUnsignedShort();
				program.name = inputStream.readUTF();
				program.description = inputStream.readUTF();
				program.channel = inputStream.readUTF();
			}
			catch (Exception ex)
			{ program = null;
			}
			finally
			{ closeQuietly(inputStream);
			}
		}
		return program;
	}

	/**
	 * Field order must match loadDetails. A known id overwrites its record, while a new one is
	 * appended and its id is added to the list and persisted.
	 */
	public synchronized void saveDetails(Item program)
	{ ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try
		{ byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeByte(program.kind);
			dataStream.writeShort(program.start);
			dataStream.writeShort(program.end);
			dataStream.writeUTF(program.name);
			dataStream.writeUTF(program.description);
			dataStream.writeUTF(program.channel);
			dataStream.close();
			byteStream.close();
			byte[] record = byteStream.toByteArray();
			Integer programId = new Integer(program.index);
			int recordNo = recordIds.indexOf(programId);
			if (recordNo > -1)
				programStore.setRecord(recordNo + 1, record, 0, record.length);
			else
			{ programStore.addRecord(record, 0, record.length);
				recordIds.addElement(programId);
				saveRecordIds();
				channelStore = reopenStore(channelStore, "channels");
			}
			programStore = reopenStore(programStore, "programs");
		}
		catch (Exception ex)
		{}
		finally
		{ closeQuietly(dataStream);
			closeQuietly(byteStream);
		}
	}

	/**
	 * Returns null on any failure, so callers hit a NullPointerException that their own handlers
	 * catch.
	 */
	private DataInputStream readRecord(int recordNo, RecordStore store)
	{ DataInputStream data = null;

		try
		{ byte[] record = store.getRecord(recordNo);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
			data = new DataInputStream(inputStream);
		}
		catch (Exception ex)
		{}

		return data;
	}

	/**
	 * An id of 0 or less appends the record at whatever id comes next.
	 */
	private void writeRecord(byte[] record, int recordNo, RecordStore store)
	{ byte[] empty = new byte[] {0};

		try
		{ if (recordNo > 0)
			{ if (recordNo >= store.getNextRecordID())
				{ // fill the gap with placeholder records so the record gets the requested id
					// With next id 2 and requested id 4, placeholders take ids 2 and 3 before the
					// record lands on 4.
					while (recordNo > store.getNextRecordID())
						store.addRecord(empty, 0, empty.length);
					store.addRecord(record, 0, record.length);
				}
				else store.setRecord(recordNo, record, 0, record.length);
			}
			else store.addRecord(record, 0, record.length);
		}
		catch (Exception ex)
		{}
	}

	/**
	 * Also absorbs the NullPointerException from a null stream left by a failed readRecord.
	 */
	private static void closeQuietly(InputStream stream)
	{ try { stream.close(); } catch (Exception ex) {}
	}

	private static void closeQuietly(OutputStream stream)
	{ try { stream.close(); } catch (Exception ex) {}
	}
}
