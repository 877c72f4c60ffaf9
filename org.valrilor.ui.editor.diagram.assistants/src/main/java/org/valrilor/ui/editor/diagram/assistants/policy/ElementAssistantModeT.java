package org.valrilor.ui.editor.diagram.assistants.policy;

/**
 * The assistants have two modes: 1. CREATE, which means that the assistant will create a new element 2. ASSIGN, which means that the assistant will
 * give the left figure an archetype (Instantiates)
 * 
 * 
 */
public enum ElementAssistantModeT {
    /**
     * CREATE is the default mode of a four-argument AssistantDescriptor.
     */
    CREATE, ASSIGN;
}
