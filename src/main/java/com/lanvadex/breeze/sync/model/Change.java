/*
 * Models what a sync does to a principal: an immutable id and user-or-group type, with one nested
 * subclass per kind of change. Add, Update and Password only group their nested classes and are
 * not changes themselves. Fields and Members are payloads that a change carries. Warning.Error
 * extends Warning, so any code that tells the two apart must check Error first.
 */
package com.lanvadex.breeze.sync.model;

import java.util.Map;
import java.util.Set;

/**
 * One change a sync makes, or considers, to a user or group.
 */
public abstract class Change {
	/**
	 * May be null; the logger test builds a change with a null id and type.
	 */
	private final String id;
	private final PrincipalType type;

	protected Change(String id, PrincipalType type) {
		this.id = id;
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public PrincipalType getType() {
		return type;
	}

	/**
	 * The field values of a user change, by field name. The map is stored and returned as given.
	 */
	public static class Fields {
		private final Map<String,String> syncFields;

		public Fields(Map<String,String> syncFields) {
			this.syncFields = syncFields;
		}

		public Map<String,String> getSyncFields() {
			return syncFields;
		}
	}

	/**
	 * The member ids that a group update adds and removes. Either set may be empty.
	 */
	public static class Members {
		private final Set<String> added, removed;

		public Members(Set<String> added, Set<String> removed) {
			this.added = added;
			this.removed = removed;
		}

		public Set<String> getAddedMemberIDs() {
			return added;
		}

		public Set<String> getRemovedMemberIDs() {
			return removed;
		}
	}

	/**
	 * Only a namespace; the Add changes are its nested classes.
	 */
	public static class Add {
		public static class User extends Change {
			private final Fields fields;

			public User(String id, Fields fields) {
				super(id, PrincipalType.USER);
				this.fields = fields;
			}

			public Fields getFields() {
				return fields;
			}
		}

		/**
		 * A group add carries no fields.
		 */
		public static class Group extends Change {
			public Group(String id) {
				super(id, PrincipalType.GROUP);
			}
		}
	}

	/**
	 * Only a namespace, like Add.
	 */
	public static class Update {
		public static class User extends Change {
			private final Fields fields;

			public User(String id, Fields fields) {
				super(id, PrincipalType.USER);
				this.fields = fields;
			}

			public Fields getFields() {
				return fields;
			}
		}

		public static class Group extends Change {
			private final Members members;

			/**
			 * Members lists both the ids to add and the ids to remove.
			 */
			public Group(String id, Members members) {
				super(id, PrincipalType.GROUP);
				this.members = members;
			}

			public Members getMembers() {
				return members;
			}
		}
	}

	/**
	 * Takes a type because a delete applies to either a user or a group.
	 */
	public static class Delete extends Change {
		public Delete(String id, PrincipalType type) {
			super(id, type);
		}
	}

	/**
	 * Only a namespace; neither nested change carries the password value.
	 */
	public static class Password {
		public static class Reset extends Change {
			public Reset(String id, PrincipalType type) {
				super(id, type);
			}
		}

		public static class Update extends Change {
			public Update(String id, PrincipalType type) {
				super(id, type);
			}
		}
	}

	/**
	 * Records a principal the sync looked at and left as it was, with a reason.
	 */
	public static class None extends Change {
		private final String detail;

		public None(String id, PrincipalType type, String detail) {
			super(id, type);
			this.detail = detail;
		}

		public String getDetail() {
			return detail;
		}
	}

	/**
	 * A change that was skipped or doubted, with a message saying why.
	 */
	public static class Warning extends Change {
		private final String message;

		public Warning(String id, PrincipalType type, String message) {
			super(id, type);
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Being a subclass, an Error also passes any instanceof Warning test.
		 */
		public static class Error extends Warning {
			public Error(String id, PrincipalType type, String message) {
				super(id, type, message);
			}
		}
	}
}
