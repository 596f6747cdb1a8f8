/*
 * Turns JSONHandler events into JSON text through two abstract write methods that a subclass sends
 * to its output. A stack of State entries tracks nesting. pushState checks each event against the
 * enclosing container: objects accept only names, a name accepts one value, and arrays reject
 * names. It also writes the comma before every child after the first. With indent on, newlines and
 * tabs are added, and the tab count comes from the stack depth. An out-of-order event throws
 * IOException, and text written before it stays written.
 */
package com.novell.sentinel.json;

import java.io.IOException;
import java.util.Stack;

public abstract class JSONSerializerBase implements JSONHandler {
	/**
	 * NAME stays on the stack from name() until the value after it arrives. VALUE is pushed and
	 * popped within a single scalar call.
	 */
	private static enum StateValue { OBJECT, ARRAY, NAME, VALUE };
	private class State {
		private final StateValue value;
		/**
		 * True until the container gets its first child; once it is false, each later child is
		 * preceded by a comma.
		 */
		private boolean empty;
		
		State(StateValue _value) {
			this.value = _value;
			this.empty = true;
		}
		
		StateValue getValue() {
			return this.value;
		}
		
		boolean isEmpty() {
			return this.empty;		
		}
		
		void setNonEmpty() {
			this.empty = false;
		}
		
		public String toString() {
			return this.value.toString() + ", empty: " + this.isEmpty();
		}
	}
	private static char TAB = '\t';
	private static char NEWLINE = '\n';
	/**
	 * The bottom entry is the root container. A NAME on top means a value is awaited.
	 */
	private Stack<State> stateStack; 
	private boolean indent;


    /*-----------------------------------------------------------------------------------------------------------------
	Constructors.
	-----------------------------------------------------------------------------------------------------------------*/
	protected JSONSerializerBase() {
		this.stateStack = new Stack<State>();
		this.indent = false;
	}
	
    /*-----------------------------------------------------------------------------------------------------------------
	Property mutators and accessors.
	-----------------------------------------------------------------------------------------------------------------*/
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public boolean willIndent() {
		return this.indent;
	}

    /*-----------------------------------------------------------------------------------------------------------------
	Abstract methods.
	-----------------------------------------------------------------------------------------------------------------*/
	protected abstract void write(String str) throws IOException;
	protected abstract void write(char ch) throws IOException;

    /*-----------------------------------------------------------------------------------------------------------------
	State management.
	-----------------------------------------------------------------------------------------------------------------*/
	private void pushState(StateValue newState) throws IOException {
		// Ends as the container receiving the new item, or null for the root item or for a value
		// that completes a name.
		State currentState = null;
		
		if (this.stateStack.isEmpty()) {
			if (newState != StateValue.OBJECT  &&  newState != StateValue.ARRAY) {
				throw new IOException("JSON: initial item must be an unnamed object or array.");
			}
		}
		else {
			currentState = this.stateStack.peek();
			switch (currentState.getValue()) {
				case ARRAY:
					if (newState == StateValue.NAME) {
						throw new IOException("JSON: cannot add a named value to an array.");
					}
					break;
				case NAME:
					if (newState == StateValue.NAME) {
						throw new IOException("JSON: cannot add a name as a value.");
					}
					// The value consumes the pending name, so no comma is written here; the name
					// already wrote it. Example {"a":1,"b":2}: name("b") finds the OBJECT
					// non-empty and writes ",", then numberValue pops NAME and writes 2 directly
					// after the colon.
					this.stateStack.pop();
					currentState = null;
					break;
				case OBJECT:
					if (newState != StateValue.NAME) {
						throw new IOException("JSON: cannot add an unnamed value, object or array to an object");
					}
					break;
			}
			if (currentState != null) {
				if (! currentState.isEmpty()) {
					write(JSONUtils.VALUE_SEPARATOR);
					newline();
				}
				else {
					currentState.setNonEmpty();
				}
			}
		}
		this.stateStack.push(new State(newState));
		// Only containers opened directly inside an array get leading tabs; after a name they stay
		// on the name's line. The new state is already pushed, so for [[ the inner array sees
		// stack size 2 and gets 1 tab.
		if (indent
		&&	currentState != null
		&&	(newState == StateValue.OBJECT || newState == StateValue.ARRAY)
		&&	currentState.getValue() != StateValue.NAME
		) {
			indent();
		}
	}

	private void popState(StateValue expectedState) throws IOException {
		// The pop happens even on a mismatch, so the stack has already lost that entry when the
		// exception is thrown.
		if (this.stateStack.isEmpty()
		||	this.stateStack.pop().getValue() != expectedState
		) {
			throw new IOException("JSON: invalid end of object or array");
		}
	}

    /*-----------------------------------------------------------------------------------------------------------------
	JSONHandler implementation.
	-----------------------------------------------------------------------------------------------------------------*/
    public JSONHandler startObject() throws IOException {
    	pushState(StateValue.OBJECT);
		write(JSONUtils.OBJECT_START);
		newline();
    	return this;
    }
    
	public JSONHandler endObject() throws IOException {
		// Indentation runs before the pop, so the closing bracket gets size-1 tabs, the same count
		// as its opening line; the root gets none.
		newline();
		indent();
		popState(StateValue.OBJECT);
		write(JSONUtils.OBJECT_END);
		return this;
	}
	
	public JSONHandler startArray() throws IOException {
		pushState(StateValue.ARRAY);
		write(JSONUtils.ARRAY_START);
		newline();
		return this;
	}
	
	public JSONHandler endArray() throws IOException {
		newline();
		indent();
		popState(StateValue.ARRAY);
		write(JSONUtils.ARRAY_END);
		return this;
	}
	
	public JSONHandler name(String valueName) throws IOException {
		pushState(StateValue.NAME);
		// The NAME entry is already pushed, so a name in the root object sees stack size 2 and
		// gets 1 tab.
		indent();
		write(JSONUtils.toJSON(valueName));
		write(JSONUtils.PAIR_SEPARATOR);
		return this;
	}
	
	public JSONHandler stringValue(String value) throws IOException {
		pushState(StateValue.VALUE);
		indentValue();
		write(JSONUtils.toJSON(value));
		// VALUE is pushed only so pushState runs its checks and writes the comma; the pop leaves
		// the stack as it was before the value.
		popState(StateValue.VALUE);
		return this;
	}
	
	public JSONHandler numberValue(String numberValue) throws IOException {
		pushState(StateValue.VALUE);
		indentValue();
		// Written as given, without quoting or checking.
		write(numberValue);
		popState(StateValue.VALUE);
		return this;
	}
	
	public JSONHandler booleanValue(boolean booleanValue) throws IOException {
		pushState(StateValue.VALUE);
		indentValue();
		write(JSONUtils.toJSON(booleanValue));
		popState(StateValue.VALUE);
		return this;
	}
	
	public JSONHandler nullValue() throws IOException {
		pushState(StateValue.VALUE);
		indentValue();
		write(JSONUtils.NULL);
		popState(StateValue.VALUE);
		return this;
	}

	// Only values that are direct array elements get their own indentation.
	private void indentValue() throws IOException {
		// size-2 is the container holding the value, since VALUE is on top. Example: a root array
		// gives stack [ARRAY, VALUE], size 2, so 1 tab. A value after a name gets no tabs.
		int size;
		if (indent
		&&	(size = this.stateStack.size()) > 1
		&&	this.stateStack.get(size - 2).getValue() == StateValue.ARRAY
		) {
			for (int i = 0; i < size - 1; i++) {
				write(TAB);
			}
		}
	}
	
	private void indent() throws IOException {
		if (indent) {
			for (int i = 0; i < this.stateStack.size() - 1; i++) {
				write(TAB);
			}
		}
	}

	private void newline() throws IOException {
		// Without indent, output has no whitespace at all.
		if (indent) {
			write(NEWLINE);
		}
	}

}
