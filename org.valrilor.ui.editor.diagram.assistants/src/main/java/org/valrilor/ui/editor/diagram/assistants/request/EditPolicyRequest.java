package org.valrilor.ui.editor.diagram.assistants.request;

public interface EditPolicyRequest {

    // Request type for assigning a type to an existing element.
    public static final String REQ_ASSIGN_TYPE = "AssignType";
    
    /**
     * Role strings are keys for installed edit policies. Two roles sharing a string would replace
     * each other's policy.
     */
    public static final String CONNECTION_HANDLE_ROLE = "ConnectionhandleRole";
    
    public static final String ASSISTANT_ROLE = "EditPopup";
    
    public static final String ACME_SEMANTIC_ROLE = "ChildCreate";
    
}
