/*
 * Manages the schema of the app's greenDAO SQLite database: a new database gets every table in one
 * call, while an older one is brought forward by a chain of migration steps. onUpgrade holds one
 * guarded block per schema version, and each block runs when the stored oldVersion is below that
 * version's constant, so an old database passes through every later block in ascending order.
 * Later blocks rely on the tables and columns that earlier blocks made. Two helpers rebuild a
 * table by renaming it, creating it afresh and copying rows back, and a third writes capability
 * preferences and posts an EventBus event while the upgrade is running.
 */
package com.fenvotor.saltim.db;

import android.content.Context;
import android.database.SQLException;

import com.fenvotor.saltim.PrefsHelper;
import com.fenvotor.saltim.SaltIMApplication;

import org.greenrobot.greendao.database.Database;

import org.greenrobot.eventbus.EventBus;
import events.CoreCapabilitiesChangedEvent;
import app.device.PreferenceService;
import app.services.ContextServices;
import timber.log.Timber;

public final class SaltDatabaseHelper extends DaoMaster.OpenHelper {
	/**
	 * Looked up through ContextServices in enableAllCoreCapabilities to reach the
	 * PreferenceService from the application context, since this helper holds no reference of its
	 * own.
	 */
	public interface PreferenceServiceProvider {
		PreferenceService preferenceService();
	}

	/**
	 * Each constant is the schema version that brings in one migration step, and onUpgrade runs
	 * that step only when oldVersion is below it. The values rise in step with the if-blocks, and
	 * 52, 53, 65 and 68 have no constant, so no step runs for those versions.
	 */
	private static final int SENTTIME_VERSION_7 = 7;
	private static final int COMPOSETIME_AND_LOGITEM_TO_CALL_ADD_CALL_ID_VERSION_8 = 8;
	private static final int MOVE_COMPOSETIME_TO_SENTTIME_FOR_INCOMING_HOTFIX_SM1601_VERSION_9 = 9;
	private static final int ADD_DELIVERY_SENT_FLAG_10 = 10;
	private static final int ADD_CONF_CALL_TABLE_11 = 11;
	private static final int ADD_UNSENT_STANZA_TABLE_12 = 12;
	private static final int REMOVE_DELIVERY_SENT_FLAG_AS_WE_HAVE_UNSENT_STANZA_TABLE_AND_ADD_CONTACT_HIDDEN_13 = 13;
	private static final int ADD_CORRELATION_ID_14 = 14;
	private static final int ADD_IMAGE_COLUMN_15 = 15;
	private static final int ADD_ATTACHMENT_TABLE_AND_GROUP_TABLE_CHANGE_GROUPID_16 = 16;
	private static final int ADD_GROUP_CHAT_AND_MEMBER_COLUMNS_ADD_INVITES_17 = 17;
	private static final int ADD_GROUP_EVENT_FLAG_18 = 18;
	private static final int ADD_SEND_NOT_ACKED_TIME_TO_MESAGE_19 = 19;
	private static final int ADD_DISBANDED_TO_GROUP_20 = 20;
	private static final int ADD_VIEWED_TO_CALL_FOR_INDICATOR_21 = 21;
	private static final int ADD_PREKEY_DB_STUFF_22 = 22;
	private static final int ADD_UPDATED_AT_GROUP = 23;
	private static final int ADD_GROUP_ORIGINAL_ID_FIELD_24 = 24;
	private static final int ADD_MESSAGE_ATTACHMENT_FIELDS_25 = 25;
	private static final int ADD_PHONE_INVITES_26 = 26;
	private static final int ADD_INVITE_ORIGINAL_CONTACT_POINT_27 = 27;

	private static final int ADD_INVITE_TYPE_INDICATOR_28 = 28;
	private static final int ADD_ATTACHMENT_DETAILS_29 = 29;
	private static final int ADD_MESSAGE_FIELDS_30 = 30;
	private static final int ADD_GROUP_AND_MEMBER_FIELDS_31 = 31;
	private static final int UPDATE_GROUP_JIDS_IN_GROUP_AND_MEMBERS_32 = 32;
	private static final int ADD_UPLOAD_STATUS_TO_ATTACHMENTS_33 = 33;
	private static final int ADD_ROSTER_CIRCLE_TABLE_34 = 34;
	private static final int ADD_CONTACT_JID_TO_CALLS_35 = 35;
	private static final int ADD_MESSAGE_CREATED_TIME_36 = 36;
	private static final int ADD_ENCODING_TO_MESSAGE_37 = 37;
	private static final int ADD_OLM_TABLES_38 = 38;
	private static final int ADD_INCOMING_TO_INVITES_39 = 39;
	private static final int ADD_BROADCAST_RELATED_FIELDS = 40;
	private static final int ADD_REMOVED_FROM_GRP_STATUS = 41;
	private static final int ADD_BROADCAST_MSG_TABLE = 42;
	private static final int ADD_BROADCAST_ATTACHMENT_COLUMNS = 43;
	private static final int CLEANUP_BROADCAST_TABLE = 44;
	private static final int ADD_BROADCAST_SEVERITY = 45;
	private static final int CLEANUP_BROADCAST_TABLE_AGAIN = 46;
	private static final int ADD_FROM_TO_BROADCAST = 47;
	private static final int ADD_TYPE_TO_BROADCAST = 48;
	private static final int ADD_STATE_TO_BROADCAST = 49;
	private static final int ADD_BC_FORWARD_PERMISSION = 50;
	private static final int ADD_TTL_TO_GROUPS = 51;
	private static final int ADD_SERVICE_TO_CONTACT = 54;
	private static final int ADD_BC_SENDER_INFO_AND_SEVERITY_LEVELS = 55;
	private static final int ADD_CHANNEL_NAME_TO_MSG = 56;
	private static final int ADD_FAVOURITE_AND_MUTE_TO_CONTACT = 57;
	private static final int ADD_MESSAGE_INDEXES = 58;
	private static final int ADD_MESSAGE_THREAD_ID = 59;
	private static final int ADD_IS_CONTACT_VISIBLE = 60;
	private static final int ADD_CONTACT_GROUPMEMBER_AND_GROUP_IMAGES = 61;
	private static final int ADD_MESSAGE_STATUS_TABLE = 62;
	private static final int ADD_CONTACT_TABLE_MPOP_JIDS = 63;
	private static final int ADD_MESSAGE_TABLE_HANDLE = 64;
	private static final int ADD_MESSAGE_TABLE_ICN_TYPE = 66;
	private static final int ADD_CORE_CAPABILITIES_TO_CONTACT_TABLE = 67;
	private static final int REMOVE_UNIQUE_CONSTRAINT_ON_PACKET_ID = 69;
	private static final int ADD_RECEIPT_TABLE = 70;
	private static final int ADD_UNREAD_MENTION_TO_MESSAGE_TABLE = 71;
	private static final int ADD_UNREAD_TO_CONTACT_AND_GROUP_TABLE = 72;
	private static final int ADD_EDITED_TIME_TO_MESSAGE_TABLE = 73;
	private static final int ADD_CRITICAL_STATUS_TO_MESSAGE_TABLE = 74;
	private static final int ADD_LATEST_EDIT_SENT_TIME_TO_MESSAGE_TABLE = 75;
	private static final int ADD_FORWARD_COUNT_TO_MESSAGE_TABLE = 76;

	/**
	 * The database file is named saltim_database, and greenDAO's OpenHelper supplies DaoMaster's
	 * schema version, which decides whether onCreate or onUpgrade runs.
	 */
	public SaltDatabaseHelper(Context context) {
		super(context, "saltim_database");
	}

	@Override
	public void onCreate(Database db) {
		// A new install gets the current schema straight from the generated DAOs, so none of the
		// upgrade steps run for it. The false flag issues plain CREATE TABLE without IF NOT
		// EXISTS.
		DaoMaster.createAllTables(db, false);
	}

	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this inside a transaction, so an exception that escapes any block
		// rolls back the whole upgrade and leaves the stored version unchanged. Exceptions caught
		// inside a block do not stop the chain.
		Timber.d("Upgrade from " + oldVersion + " to " + newVersion);
		if (oldVersion < SENTTIME_VERSION_7) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'SENT_TIME' INTEGER");
			// Seeds the new column from the existing TIME column so rows already stored get a sent
			// time, for example a row with TIME 1000 gets SENT_TIME 1000.
			db.execSQL("UPDATE MESSAGE SET SENT_TIME = TIME ");
		}

		if (oldVersion < COMPOSETIME_AND_LOGITEM_TO_CALL_ADD_CALL_ID_VERSION_8) {
			// Rebuilds MESSAGE by rename, create and copy. The explicit column lists move the old
			// TIME value into COMPOSED_TIME and keep _id, so rows that point at a message id still
			// match. Columns left out of the list get their defaults.
			db.execSQL("ALTER TABLE 'MESSAGE' RENAME TO 'OLD_MESSAGE'");
			MessageDao.createTable(db, false);
			db.execSQL("INSERT INTO MESSAGE(_id, PACKET_ID, CONTACT_ID, OUTGOING, BODY, COMPOSED_TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME) " +
					"SELECT _id, PACKET_ID, CONTACT_ID, OUTGOING, BODY, TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME FROM 'OLD_MESSAGE'");
			db.execSQL("DROP TABLE 'OLD_MESSAGE'");

			// LOG_ITEM becomes CALL here, and every later block that touches 'CALL' depends on
			// this rename having run first. Each existing row's _id is copied into CALL_ID as its
			// identifier.
			db.execSQL("ALTER TABLE 'LOG_ITEM' RENAME TO 'CALL'");
			db.execSQL("ALTER TABLE 'CALL' ADD COLUMN 'CALL_ID' STRING");
			db.execSQL("UPDATE 'CALL' SET CALL_ID=_id");
		}

		if (oldVersion < MOVE_COMPOSETIME_TO_SENTTIME_FOR_INCOMING_HOTFIX_SM1601_VERSION_9) {
			// Only incoming rows (OUTGOING = 0) change, and only where the target is still null.
			// COMPOSED_TIME is cleared last because the two copies before it read from it.
			db.execSQL("UPDATE MESSAGE SET SENT_TIME = COMPOSED_TIME WHERE OUTGOING = 0 AND SENT_TIME IS NULL");
			db.execSQL("UPDATE MESSAGE SET DELIVERED_TIME = COMPOSED_TIME WHERE OUTGOING = 0 AND DELIVERED_TIME IS NULL");
			db.execSQL("UPDATE MESSAGE SET COMPOSED_TIME = NULL WHERE OUTGOING = 0");
		}

		if (oldVersion < ADD_DELIVERY_SENT_FLAG_10) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'READ_RECEIPT_NOT_SENT' INTEGER");
		}

		if (oldVersion < ADD_CONF_CALL_TABLE_11) {
			// Existing calls are marked as non-conference with 0 before the participant table for
			// conference calls is created.
			db.execSQL("ALTER TABLE 'CALL' ADD COLUMN 'CONFERENCE' BOOLEAN");
			db.execSQL("UPDATE 'CALL' SET CONFERENCE = 0");
			ConferenceParticipantDao.createTable(db, false);
		}

		if (oldVersion < ADD_UNSENT_STANZA_TABLE_12) {
			UnsentStanzaDao.createTable(db, false);
		}

		if (oldVersion < REMOVE_DELIVERY_SENT_FLAG_AS_WE_HAVE_UNSENT_STANZA_TABLE_AND_ADD_CONTACT_HIDDEN_13) {
			// This rebuild lists only the original eleven columns, so READ_RECEIPT_NOT_SENT, added
			// by the version-10 step, is not carried into the new MESSAGE table.
			db.execSQL("ALTER TABLE 'MESSAGE' RENAME TO 'OLD_MESSAGE'");
			MessageDao.createTable(db, false);
			db.execSQL("INSERT INTO MESSAGE(_id, PACKET_ID, CONTACT_ID, OUTGOING, BODY, COMPOSED_TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME) " +
					"SELECT _id, PACKET_ID, CONTACT_ID, OUTGOING, BODY, COMPOSED_TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME FROM 'OLD_MESSAGE'");
			db.execSQL("DROP TABLE 'OLD_MESSAGE'");

			db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'HIDDEN' BOOLEAN");
			// Every existing contact starts out not hidden, so the new column holds 0 rather than
			// null.
			db.execSQL("UPDATE 'CONTACT' SET HIDDEN = 0");
		}

		if (oldVersion < ADD_CORRELATION_ID_14) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'GROUP_ID' STRING");
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'CORRELATION_ID' STRING");
			// Existing messages use their own packet id as the correlation id, so lookups by
			// CORRELATION_ID also find older rows.
			db.execSQL("UPDATE 'MESSAGE' SET CORRELATION_ID = PACKET_ID");
		}

		if (oldVersion < ADD_IMAGE_COLUMN_15) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'IMAGE' BLOB");
		}

		if (oldVersion < ADD_ATTACHMENT_TABLE_AND_GROUP_TABLE_CHANGE_GROUPID_16) {
			// Messages that carry a GROUP_ID are deleted before the rebuild, so only one-to-one
			// messages survive into the new MESSAGE table. The copy that follows includes the
			// GROUP_ID and CORRELATION_ID columns added at version 14.
			db.execSQL("DELETE FROM 'MESSAGE' WHERE GROUP_ID IS NOT NULL");

			db.execSQL("ALTER TABLE 'MESSAGE' RENAME TO 'OLD_MESSAGE'");
			MessageDao.createTable(db, false);
			db.execSQL("INSERT INTO MESSAGE(_id, PACKET_ID, GROUP_ID, CORRELATION_ID, CONTACT_ID, OUTGOING, BODY, COMPOSED_TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME) " +
					"SELECT  _id, PACKET_ID, GROUP_ID, CORRELATION_ID, CONTACT_ID, OUTGOING, BODY, COMPOSED_TIME, SENT_TIME, DELIVERED_TIME, READ_TIME, BURN_DELAY, BURN_TIME FROM 'OLD_MESSAGE'");
			db.execSQL("DROP TABLE 'OLD_MESSAGE'");

			// The GROUP, ATTACHMENT and GROUP_MEMBER tables made here are the targets of the ALTER
			// TABLE statements in the following blocks.
			GroupDao.createTable(db, false);
			AttachmentDao.createTable(db, false);
			GroupMemberDao.createTable(db, false);
		}

		if (oldVersion < ADD_GROUP_CHAT_AND_MEMBER_COLUMNS_ADD_INVITES_17) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'JOINED' BOOLEAN");
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'CREATOR_JID' TEXT");
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'CREATOR_ALIAS' TEXT");
			db.execSQL("ALTER TABLE 'GROUP_MEMBER' ADD COLUMN 'HAS_LEFT' BOOLEAN");
			InvitesDao.createTable(db, false);
		}

		if (oldVersion < ADD_GROUP_EVENT_FLAG_18) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'GROUP_EVENT' BOOLEAN");
			// Existing messages are marked as non-event rows with 0, and rows added later may
			// leave the flag null unless the DAO writes it.
			db.execSQL("UPDATE 'MESSAGE' SET GROUP_EVENT = 0");
		}

		if (oldVersion < ADD_SEND_NOT_ACKED_TIME_TO_MESAGE_19) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'SENT_NOT_ACKED_TIME' DATE");
		}

		if (oldVersion < ADD_DISBANDED_TO_GROUP_20) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'DISBANDED' BOOLEAN");
			// Existing groups get 0 in the new flag, so they count as not disbanded.
			db.execSQL("UPDATE 'GROUP' SET DISBANDED = 0");
		}

		if (oldVersion < ADD_VIEWED_TO_CALL_FOR_INDICATOR_21) {
			db.execSQL("ALTER TABLE 'CALL' ADD COLUMN 'HAS_BEEN_VIEWED' BOOLEAN");
		}

		if (oldVersion < ADD_PREKEY_DB_STUFF_22) {
			DBPreKeyDao.createTable(db, false);
			DBSignedPreKeyDao.createTable(db, false);
		}

		if (oldVersion < ADD_UPDATED_AT_GROUP) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'UPDATED_AT' DATE");
		}

		if (oldVersion < ADD_GROUP_ORIGINAL_ID_FIELD_24) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'ORIGINAL_PACKET_ID' TEXT");
		}

		if (oldVersion < ADD_MESSAGE_ATTACHMENT_FIELDS_25) {
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'THUMBNAIL_DATA' BLOB");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'URL' TEXT");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'KEY' TEXT");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'SIZE' INTEGER");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'LOCAL_PATH' TEXT");
		}

		if (oldVersion < ADD_PHONE_INVITES_26) {
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'ALIAS' TEXT");
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'CONTACT_POINT' TEXT");
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'VERIFIED' BOOLEAN");
		}

		if (oldVersion < ADD_INVITE_ORIGINAL_CONTACT_POINT_27) {
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'ORIGINAL_CONTACT_POINT' TEXT");
		}

		if (oldVersion < ADD_INVITE_TYPE_INDICATOR_28) {
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'INVITE_TYPE' INTEGER");
		}

		if (oldVersion < ADD_ATTACHMENT_DETAILS_29) {
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'DISPLAY_NAME' TEXT");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'SIZE_IN_KB' INTEGER");
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'NUM_PAGES' INTEGER");
		}

		if (oldVersion < ADD_MESSAGE_FIELDS_30) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'RELATED_JID' TEXT");
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'GROUP_JID' TEXT");

			// update the related jid of every line in message based on the contact table
			StringBuilder updateRelatedJidsIds = new StringBuilder("UPDATE 'MESSAGE' SET ").append(MessageDao.Properties.Related_jid.columnName).append(" =  (SELECT ")
					.append(ContactDao.Properties.Jid.columnName).append(" FROM CONTACT WHERE ").append(ContactDao.Properties.Id.columnName).append(" = ")
					.append(MessageDao.Properties.Contact_id.columnName).append(")");

			// This is the same pattern keyed on GROUP_ID against the GROUP table, which is quoted
			// because GROUP is an SQL keyword.
			StringBuilder updateGroupJids = new StringBuilder("UPDATE 'MESSAGE' SET ").append(MessageDao.Properties.Group_jid.columnName).append(" =  (SELECT ")
					.append(GroupDao.Properties.Jid.columnName).append(" FROM 'GROUP' WHERE ").append(GroupDao.Properties.Id.columnName).append(" = ")
					.append(MessageDao.Properties.Group_id.columnName).append(")");

			// A failure in either backfill is logged and skipped. The two new columns stay in
			// place but may be partly or wholly null, and the upgrade carries on. If the first
			// update throws, the second one never runs.
			try {
				db.execSQL(updateRelatedJidsIds.toString());
				db.execSQL(updateGroupJids.toString());
			} catch (SQLException e) {
				Timber.e("Failed to update old messages: " + e);
			}
		}

		if (oldVersion < ADD_GROUP_AND_MEMBER_FIELDS_31) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'ADMIN' BOOLEAN");
			db.execSQL("ALTER TABLE 'GROUP_MEMBER' ADD COLUMN 'ADMIN' BOOLEAN");
			db.execSQL("ALTER TABLE 'GROUP_MEMBER' ADD COLUMN 'GROUP_JID' TEXT");
		}

		if (oldVersion < UPDATE_GROUP_JIDS_IN_GROUP_AND_MEMBERS_32) {
			// Removes the domain part of each JID that contains '@'. In SQLite, a start of 0
			// yields one character fewer than the given length, so for "room@host" instr returns 5
			// and substr(jid,0,5) gives "room". JIDs without '@' are left as they are.
			db.execSQL("UPDATE 'GROUP' SET " + GroupDao.Properties.Jid.columnName + " = substr(" + GroupDao.Properties.Jid.columnName + ",0, instr(" + GroupDao.Properties.Jid.columnName + ",'@')) WHERE instr(" + GroupDao.Properties.Jid.columnName + ",'@') > 0");

			// The same trimming is applied to MESSAGE.GROUP_JID, so message rows still match the
			// trimmed GROUP.JID values.
			db.execSQL("UPDATE 'MESSAGE' SET " + MessageDao.Properties.Group_jid.columnName + " = substr(" + MessageDao.Properties.Group_jid.columnName + ",0, instr(" + MessageDao.Properties.Group_jid.columnName + ",'@')) WHERE instr(" + MessageDao.Properties.Group_jid.columnName + ",'@') > 0");

			// GROUP_MEMBER.GROUP_JID gets the same trimming, so member rows stay joinable to their
			// group after the change.
			StringBuilder groupMembersJids = new StringBuilder("UPDATE 'GROUP_MEMBER' SET ").append(GroupMemberDao.Properties.Group_jid.columnName).append(" = substr(")
					.append(GroupMemberDao.Properties.Group_jid.columnName).append(",0, instr(").append(GroupMemberDao.Properties.Group_jid.columnName).append(",'@')").append(") WHERE instr(").append(GroupMemberDao.Properties.Group_jid.columnName).append(",'@') > 0");

			db.execSQL(groupMembersJids.toString());
		}

		if (oldVersion < ADD_UPLOAD_STATUS_TO_ATTACHMENTS_33) {
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'SENDING_OR_SENT' BOOLEAN");
		}

		if (oldVersion < ADD_ROSTER_CIRCLE_TABLE_34) {
			// The true flag adds IF NOT EXISTS, so this does not fail if the table is already
			// present. The older CIRCLE table is then dropped only when it exists.
			RosterCircleDao.createTable(db, true);
			db.execSQL("DROP TABLE IF EXISTS 'CIRCLE'");
		}

		if (oldVersion < ADD_CONTACT_JID_TO_CALLS_35) {
			db.execSQL("ALTER TABLE 'CALL' ADD COLUMN 'CONTACT_JID' TEXT");
			// Fills CALL.CONTACT_JID from CONTACT by matching contact_id, in the same way as the
			// version-30 message backfill. It has no try block, so an SQL error here aborts the
			// upgrade.
			StringBuilder updateCallContactJids = new StringBuilder("UPDATE 'CALL' SET ").append(CallDao.Properties.Contact_jid.columnName).append(" =  (SELECT ")
					.append(ContactDao.Properties.Jid.columnName).append(" FROM CONTACT WHERE ").append(ContactDao.Properties.Id.columnName).append(" = ")
					.append(CallDao.Properties.Contact_id.columnName).append(")");
			db.execSQL(updateCallContactJids.toString());
		}

		if (oldVersion < ADD_MESSAGE_CREATED_TIME_36) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'CREATED_TIME' DATE");
			// CREATED_TIME takes COMPOSED_TIME and falls back to SENT_TIME when that is null.
			// Incoming rows, whose COMPOSED_TIME the version-9 step cleared, therefore take their
			// sent time: a row with composed null and sent 2000 gets 2000.
			StringBuilder updateCreatedTimeCommand = new StringBuilder("UPDATE 'MESSAGE' SET CREATED_TIME = CASE WHEN ").append(MessageDao.Properties.Composed_time.columnName).append(" IS NULL THEN ")
					.append(MessageDao.Properties.Sent_time.columnName).append(" ELSE ").append(MessageDao.Properties.Composed_time.columnName).append(" END");
			db.execSQL(updateCreatedTimeCommand.toString());
		}

		if (oldVersion < ADD_ENCODING_TO_MESSAGE_37) {
			db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'ENCODING_TIME' DATE");
		}

		if (oldVersion < ADD_OLM_TABLES_38) {
			// Both session and account tables are created with IF NOT EXISTS, so an existing table
			// is left untouched.
			OLMSessionRecordDao.createTable(db, true);
			OLMAccountRecordDao.createTable(db, true);
		}

		if (oldVersion < ADD_INCOMING_TO_INVITES_39) {
			db.execSQL("ALTER TABLE 'INVITES' ADD COLUMN 'INCOMING' BOOLEAN");
		}

		if (oldVersion < ADD_BROADCAST_RELATED_FIELDS) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'BROADCAST' BOOLEAN");
		}

		if (oldVersion < ADD_REMOVED_FROM_GRP_STATUS) {
			db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'REMOVED' BOOLEAN");
		}

		if (oldVersion < ADD_BROADCAST_MSG_TABLE) {
			// The broadcast table created here is the one that cleanupBroadcastTable renames and
			// rebuilds in the version-44 and version-46 steps.
			BroadcastMessageDao.createTable(db, true);
		}

		if (oldVersion < ADD_BROADCAST_ATTACHMENT_COLUMNS) {
			db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'FILE_PATH' TEXT");
		}

		// Cleanup broadcast table
		if (oldVersion < CLEANUP_BROADCAST_TABLE) {
			// This rebuild and the one for version 46 both run for a database older than 44, so
			// the table is copied twice in one upgrade.
			cleanupBroadcastTable(db);
		}

		if (oldVersion < ADD_BROADCAST_SEVERITY) {
			// From here on, most steps catch any exception and only log it, so a failing ALTER
			// does not stop the chain and the version still advances at the end.
			try {
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'SEVERITY' INTEGER");
			} catch (Exception e) {
				Timber.w(e);
			}
		}

		// Cleanup broadcast table
		if (oldVersion < CLEANUP_BROADCAST_TABLE_AGAIN) {
			// This second rebuild comes after the SEVERITY step, so existing SEVERITY values are
			// not among the columns copied back and take the column default.
			cleanupBroadcastTable(db);
		}

		if (oldVersion < ADD_FROM_TO_BROADCAST) {
			try {
				// FROM is quoted because it is an SQL keyword used as a column name.
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'FROM' TEXT");
			} catch (Exception e) {
				Timber.w(e);
			}
		}

		if (oldVersion < ADD_TYPE_TO_BROADCAST) {
			try {
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'TYPE' TEXT");
			} catch (Exception e) {
				Timber.w(e);
			}
		}

		if (oldVersion < ADD_STATE_TO_BROADCAST) {
			try {
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'STATE' TEXT");
			} catch (Exception e) {
				Timber.w(e);
			}
		}

		if (oldVersion < ADD_TTL_TO_GROUPS) {
			try {
				// Inside one try block, an exception from any statement skips the ones after it,
				// so if the MESSAGE_TTL add throws, FORWARDED is never added in this block.
				db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'MESSAGE_TTL'");
				db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'HAS_FORWARD_PERMISSION'");
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'FORWARDED' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_SERVICE_TO_CONTACT) {
			try {
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'SERVICE' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_BC_SENDER_INFO_AND_SEVERITY_LEVELS) {
			try {
				// Adds broadcast sender columns and group severity levels together, so a failure
				// in an early statement leaves the later columns missing.
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'SENDER' TEXT");
				db.execSQL("ALTER TABLE 'BROADCAST_MESSAGE' ADD COLUMN 'SENDER_NAME' TEXT");
				db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'SEVERITY_LEVELS' STRING");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_CHANNEL_NAME_TO_MSG) {
			try {
				// Inside this try, a failure in an earlier statement skips the CHANNEL_NAME add.
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'SENDER' TEXT");
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'SENDER_NAME' TEXT");
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'CHANNEL_NAME' TEXT");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_FAVOURITE_AND_MUTE_TO_CONTACT) {
			try {
				// If adding FAVOURITE throws, MUTE_CHAT is skipped for this upgrade as well.
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'FAVOURITE' BOOLEAN");
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'MUTE_CHAT' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_MESSAGE_INDEXES) {
			// These index statements have no try block and no IF NOT EXISTS, so any error here
			// propagates out of onUpgrade and rolls back the whole upgrade.
			db.execSQL("CREATE INDEX 'CORRELATION_ID_INDEX' ON 'MESSAGE' ('CORRELATION_ID')");
			db.execSQL("CREATE INDEX 'GROUP_JID_INDEX' ON 'MESSAGE' ('GROUP_JID')");
			db.execSQL("CREATE INDEX 'RELATED_JID_INDEX' ON 'MESSAGE' ('RELATED_JID')");
		}

		if (oldVersion < ADD_MESSAGE_THREAD_ID) {
			try {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'THREAD_ID' STRING");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_IS_CONTACT_VISIBLE) {
			try {
				// Failures here are logged at error level and do not stop the chain.
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'HIDDEN' BOOLEAN");
				db.execSQL("UPDATE 'CONTACT' SET HIDDEN = 0");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_CONTACT_GROUPMEMBER_AND_GROUP_IMAGES) {
			try {
				// All three image columns are added inside one try block, so an error on CONTACT
				// skips the GROUP and GROUP_MEMBER adds.
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'IMAGE' STRING");
				db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'IMAGE' STRING");
				db.execSQL("ALTER TABLE 'GROUP_MEMBER' ADD COLUMN 'IMAGE' STRING");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_MESSAGE_STATUS_TABLE) {
			try {
				// The table is created with IF NOT EXISTS, and any exception is logged at error
				// level.
				MessageStatusDao.createTable(db, true);
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_CONTACT_TABLE_MPOP_JIDS) {
			try {
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'JIDS' STRING");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_MESSAGE_TABLE_HANDLE) {
			try {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'HANDLE' STRING");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}
		
		if (oldVersion < ADD_MESSAGE_TABLE_ICN_TYPE) {
			try {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'ICN_TYPE' STRING");
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_CORE_CAPABILITIES_TO_CONTACT_TABLE) {
			try {
				// The preferences are written only after the column add succeeds, because an
				// exception from the ALTER jumps to the catch before enableAllCoreCapabilities
				// runs.
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'CORE_CAPABILITIES' STRING");
				enableAllCoreCapabilities();

				// The event is posted from inside onUpgrade, so subscribers run while the upgrade
				// transaction is still open unless their thread mode moves them elsewhere.
				EventBus.getDefault().post(new CoreCapabilitiesChangedEvent());
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < REMOVE_UNIQUE_CONSTRAINT_ON_PACKET_ID) {
			// This call has no try block, so a failed rebuild rolls back the whole upgrade.
			removeUniqueConstraintOnPacketId(db);
		}

		if (oldVersion < ADD_RECEIPT_TABLE) {
			try {
				// The table is created with IF NOT EXISTS, and errors are only logged.
				ReceiptDao.createTable(db, true);
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		if (oldVersion < ADD_UNREAD_MENTION_TO_MESSAGE_TABLE) {
			try {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'UNREAD_MENTION' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_UNREAD_TO_CONTACT_AND_GROUP_TABLE) {
			try {
				// If the CONTACT add throws, the GROUP column is not added in this block.
				db.execSQL("ALTER TABLE 'CONTACT' ADD COLUMN 'UNREAD' BOOLEAN");
				db.execSQL("ALTER TABLE 'GROUP' ADD COLUMN 'UNREAD' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_EDITED_TIME_TO_MESSAGE_TABLE) {
			try {
				// EDITED_TIME and EDITED are added together, so a failure on the first skips the
				// second.
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'EDITED_TIME' DATE");
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'EDITED' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_CRITICAL_STATUS_TO_MESSAGE_TABLE) {
			try {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'CRITICAL' BOOLEAN");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_LATEST_EDIT_SENT_TIME_TO_MESSAGE_TABLE) {
			try {
				// SQLite accepts ADD without the COLUMN keyword, so this has the same effect as
				// ADD COLUMN.
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'LATEST_EDIT_SENT_TIME' DATE");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}

		if (oldVersion < ADD_FORWARD_COUNT_TO_MESSAGE_TABLE) {
			try {
				// This is the same short ADD form, adding an integer forward count to MESSAGE.
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'FORWARD_COUNT' INTEGER");
			} catch (Exception ex) {
				Timber.w(ex);
			}
		}
	}

	private void enableAllCoreCapabilities() {
		// The service is fetched through the application singleton rather than a passed-in
		// Context, because onUpgrade receives only the Database.
		PreferenceService preferenceService = ContextServices.getService(SaltIMApplication.getInstance().getApplicationContext(), PreferenceServiceProvider.class).preferenceService();
		// Turn every core capability on for accounts being upgraded

		// Broadcast capability
		PrefsHelper.putBoolean("broadcasts_enabled", Boolean.TRUE);
		// Message capability
		PrefsHelper.putBoolean("messages_enabled", Boolean.TRUE);
		// Call capability
		PrefsHelper.putBoolean("calls_enabled", Boolean.TRUE);
		// Contacts capability
		PrefsHelper.putBoolean("contacts_enabled", Boolean.TRUE);

		// Runs only from the version-67 step, so a database built through onCreate never gets
		// these flags from here.
		EventBus.getDefault().post(new CoreCapabilitiesChangedEvent());
	}

	// Rebuilds the message table so that the unique constraint on the packet id is dropped
	private void removeUniqueConstraintOnPacketId(Database db) {
		// Unlike the other rebuilds, the copy uses SELECT * with no column list. It works only
		// while OLD_MESSAGE and the new MESSAGE table have the same number of columns in the same
		// order, or the insert fails.
		db.execSQL("ALTER TABLE 'MESSAGE' RENAME TO 'OLD_MESSAGE'");
		// The true flag adds IF NOT EXISTS, and the rename just before it has freed the MESSAGE
		// name.
		MessageDao.createTable(db, true);
		db.execSQL("INSERT INTO MESSAGE SELECT * FROM OLD_MESSAGE");
		db.execSQL("DROP TABLE 'OLD_MESSAGE'");
	}

	/**
	 * Rebuilds the broadcast table by rename, create and copy. The lowercase name matches
	 * BROADCAST_MESSAGE because SQLite compares table names without regard to case. Only the ten
	 * listed columns keep their values, and every other column in the new table gets its default.
	 */
	private void cleanupBroadcastTable(Database db) {

		// Renaming first frees the name for BroadcastMessageDao.createTable, and the old rows stay
		// readable as OLD_BC until the copy finishes.
		db.execSQL("ALTER TABLE 'broadcast_message' RENAME TO 'OLD_BC'");

		//create new table
		BroadcastMessageDao.createTable(db, true);

		//Insert old content into new table
		db.execSQL("INSERT INTO broadcast_message(" + BroadcastMessageDao.Properties.Id.columnName + "," +
				BroadcastMessageDao.Properties.GroupJid.columnName + "," +
				BroadcastMessageDao.Properties.CorrelationId.columnName + "," +
				BroadcastMessageDao.Properties.CreatedAt.columnName + "," +
				BroadcastMessageDao.Properties.Description.columnName + "," +
				BroadcastMessageDao.Properties.Headline.columnName + "," +
				BroadcastMessageDao.Properties.Outgoing.columnName + "," +
				BroadcastMessageDao.Properties.PacketId.columnName + "," +
				BroadcastMessageDao.Properties.ReadAt.columnName + "," +
				BroadcastMessageDao.Properties.SentAt.columnName + ") " +
				"SELECT " + BroadcastMessageDao.Properties.Id.columnName + "," +
				BroadcastMessageDao.Properties.GroupJid.columnName + "," +
				BroadcastMessageDao.Properties.CorrelationId.columnName + "," +
				BroadcastMessageDao.Properties.CreatedAt.columnName + "," +
				BroadcastMessageDao.Properties.Description.columnName + "," +
				BroadcastMessageDao.Properties.Headline.columnName + "," +
				BroadcastMessageDao.Properties.Outgoing.columnName + "," +
				BroadcastMessageDao.Properties.PacketId.columnName + "," +
				BroadcastMessageDao.Properties.ReadAt.columnName + "," +
				BroadcastMessageDao.Properties.SentAt.columnName + " FROM 'OLD_BC'");

		//Drop old table
		db.execSQL("DROP TABLE 'OLD_BC'");
	}
}
