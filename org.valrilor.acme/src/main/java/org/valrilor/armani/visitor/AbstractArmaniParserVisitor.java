/*
 * Walks an ARMANI parse tree depth first, sending every node type's visit overload into the one
 * shared routine basicVisit. That routine resets a single flag to "visit children", calls the
 * subclass hook preVisit, walks the children through childrenAccept only if the flag is still set,
 * then calls postVisit and returns null. Subclasses supply the two hooks and prune a subtree by
 * clearing the flag from inside preVisit. Because the flag is one field reset for each node, a
 * pruning decision affects only the node whose preVisit made it. Every result must travel through
 * the data object or through subclass state, since no visit call returns anything but null.
 */
package org.valrilor.armani.visitor;

import org.valrilor.armani.parser.ASTAcmeAttachmentDeclaration;
import org.valrilor.armani.parser.ASTAcmeBindingDeclaration;
import org.valrilor.armani.parser.ASTAcmeBindingsMapDeclaration;
import org.valrilor.armani.parser.ASTAcmeCompUnit;
import org.valrilor.armani.parser.ASTAcmeComponentBody;
import org.valrilor.armani.parser.ASTAcmeComponentDeclaration;
import org.valrilor.armani.parser.ASTAcmeComponentInstantiatedTypeRef;
import org.valrilor.armani.parser.ASTAcmeComponentTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmeComponentTypeRef;
import org.valrilor.armani.parser.ASTAcmeConnectorBody;
import org.valrilor.armani.parser.ASTAcmeConnectorDeclaration;
import org.valrilor.armani.parser.ASTAcmeConnectorInstantiatedTypeRef;
import org.valrilor.armani.parser.ASTAcmeConnectorTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmeConnectorTypeRef;
import org.valrilor.armani.parser.ASTAcmeDesignAnalysisDeclaration;
import org.valrilor.armani.parser.ASTAcmeDesignDeclaration;
import org.valrilor.armani.parser.ASTAcmeElementTypeRef;
import org.valrilor.armani.parser.ASTAcmeFamilyBody;
import org.valrilor.armani.parser.ASTAcmeFamilyDeclaration;
import org.valrilor.armani.parser.ASTAcmeFamilyInstantiationRef;
import org.valrilor.armani.parser.ASTAcmeFamilyRef;
import org.valrilor.armani.parser.ASTAcmeGenericElementBody;
import org.valrilor.armani.parser.ASTAcmeGenericElementTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmeImportDeclaration;
import org.valrilor.armani.parser.ASTAcmeInstanceRef;
import org.valrilor.armani.parser.ASTAcmePortBody;
import org.valrilor.armani.parser.ASTAcmePortDeclaration;
import org.valrilor.armani.parser.ASTAcmePortInstantiatedTypeRef;
import org.valrilor.armani.parser.ASTAcmePortTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmePortTypeRef;
import org.valrilor.armani.parser.ASTAcmePropertyBlock;
import org.valrilor.armani.parser.ASTAcmePropertyBlockEntry;
import org.valrilor.armani.parser.ASTAcmePropertyCompoundElement;
import org.valrilor.armani.parser.ASTAcmePropertyDeclaration;
import org.valrilor.armani.parser.ASTAcmePropertyElement;
import org.valrilor.armani.parser.ASTAcmePropertyRecord;
import org.valrilor.armani.parser.ASTAcmePropertyRecordEntry;
import org.valrilor.armani.parser.ASTAcmePropertyRecordFieldDescription;
import org.valrilor.armani.parser.ASTAcmePropertySequence;
import org.valrilor.armani.parser.ASTAcmePropertySet;
import org.valrilor.armani.parser.ASTAcmePropertyTypeAny;
import org.valrilor.armani.parser.ASTAcmePropertyTypeBoolean;
import org.valrilor.armani.parser.ASTAcmePropertyTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmePropertyTypeDeclarationRef;
import org.valrilor.armani.parser.ASTAcmePropertyTypeEnum;
import org.valrilor.armani.parser.ASTAcmePropertyTypeFloat;
import org.valrilor.armani.parser.ASTAcmePropertyTypeInt;
import org.valrilor.armani.parser.ASTAcmePropertyTypeRecord;
import org.valrilor.armani.parser.ASTAcmePropertyTypeRef;
import org.valrilor.armani.parser.ASTAcmePropertyTypeSequence;
import org.valrilor.armani.parser.ASTAcmePropertyTypeSet;
import org.valrilor.armani.parser.ASTAcmePropertyTypeString;
import org.valrilor.armani.parser.ASTAcmePropertyValueDeclaration;
import org.valrilor.armani.parser.ASTAcmeRepresentationDeclaration;
import org.valrilor.armani.parser.ASTAcmeRoleBody;
import org.valrilor.armani.parser.ASTAcmeRoleDeclaration;
import org.valrilor.armani.parser.ASTAcmeRoleInstantiatedTypeRef;
import org.valrilor.armani.parser.ASTAcmeRoleTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmeRoleTypeRef;
import org.valrilor.armani.parser.ASTAcmeSystemBody;
import org.valrilor.armani.parser.ASTAcmeSystemDeclaration;
import org.valrilor.armani.parser.ASTAcmeTypeRef;
import org.valrilor.armani.parser.ASTAcmeViewBody;
import org.valrilor.armani.parser.ASTAcmeViewDeclaration;
import org.valrilor.armani.parser.ASTAcmeViewInstantiatedTypeRef;
import org.valrilor.armani.parser.ASTAcmeViewTypeDeclaration;
import org.valrilor.armani.parser.ASTAcmeViewTypeRef;
import org.valrilor.armani.parser.ASTActualParams;
import org.valrilor.armani.parser.ASTDRAdditiveExpression;
import org.valrilor.armani.parser.ASTDRAndExpression;
import org.valrilor.armani.parser.ASTDREqualityExpression;
import org.valrilor.armani.parser.ASTDRIffExpression;
import org.valrilor.armani.parser.ASTDRImpliesExpression;
import org.valrilor.armani.parser.ASTDRMultiplicativeExpression;
import org.valrilor.armani.parser.ASTDRNegateExpression;
import org.valrilor.armani.parser.ASTDRNegativeExpression;
import org.valrilor.armani.parser.ASTDRRelationalExpression;
import org.valrilor.armani.parser.ASTDesignRule;
import org.valrilor.armani.parser.ASTDesignRuleExpression;
import org.valrilor.armani.parser.ASTEnumIdentifier;
import org.valrilor.armani.parser.ASTFilename;
import org.valrilor.armani.parser.ASTFormalParam;
import org.valrilor.armani.parser.ASTIdentifier;
import org.valrilor.armani.parser.ASTLiteralConstant;
import org.valrilor.armani.parser.ASTParentheticalExpression;
import org.valrilor.armani.parser.ASTPathSeparator;
import org.valrilor.armani.parser.ASTQuantifiedExpression;
import org.valrilor.armani.parser.ASTReference;
import org.valrilor.armani.parser.ASTSetConstructor;
import org.valrilor.armani.parser.ASTSetExpression;
import org.valrilor.armani.parser.ASTSetLiteralNode;
import org.valrilor.armani.parser.ASTSetReference;
import org.valrilor.armani.parser.ASTStringLiteral;
import org.valrilor.armani.parser.ASTVariableSetDeclaration;
import org.valrilor.armani.parser.ArmaniParserVisitor;
import org.valrilor.armani.parser.SimpleNode;

/**
 * This is an abstract definition of a visitor class.  Every visit() method delegates to
 * basicVisit(), which visits the children of the node.  Subclasses of this abstract class
 * hook into the traversal through the <code>preVisit()</code> and <code>postVisit()</code>
 * methods, and may call doNotVisitChildren() within preVisit() to skip the children of the
 * <code>SimpleNode</code> in the ARMANI parse tree.
 */
public abstract class AbstractArmaniParserVisitor implements ArmaniParserVisitor {
    /**
     * One flag serves every node this visitor reaches. basicVisit sets it to true on entry and
     * reads it once, right after preVisit returns, so clearing it at any later point cannot affect
     * the node that is already past that check. Before the first visit it holds the Java default
     * false, but no path reads it then, because basicVisit sets it first.
     */
    private boolean visitChildren;

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeComponentInstantiatedTypeRef, java.lang.Object)
     */
    public Object visit(ASTAcmeComponentInstantiatedTypeRef node, Object data)
            throws ArmaniParserVisitorException {
        // Like every overload in this class, this one only forwards to basicVisit. A subclass that
        // overrides it without calling basicVisit or super.visit gets neither preVisit nor
        // postVisit for these nodes, and their children are not walked unless the override walks
        // them itself.
        return basicVisit(node, data);
    }
    

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeComponentTypeDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeComponentTypeDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        // Component, connector, port and role type declarations share this identical forwarding
        // and all reach the same two hooks. A subclass that must tell them apart has to test the
        // node's runtime class inside preVisit or postVisit, or override the specific overload and
        // still call basicVisit.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeConnectorTypeDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeConnectorTypeDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmePortTypeDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmePortTypeDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeRoleTypeDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeRoleTypeDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeComponentTypeRef, java.lang.Object)
     */
    public Object visit(ASTAcmeComponentTypeRef node, Object data)
            throws ArmaniParserVisitorException {
        // A type reference nested anywhere under a node whose preVisit called doNotVisitChildren
        // never reaches the hooks. Pruning stops childrenAccept for that node, so grandchildren
        // and deeper nodes are skipped along with the direct children.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeConnectorTypeRef, java.lang.Object)
     */
    public Object visit(ASTAcmeConnectorTypeRef node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmePortTypeRef, java.lang.Object)
     */
    public Object visit(ASTAcmePortTypeRef node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeRoleTypeRef, java.lang.Object)
     */
    public Object visit(ASTAcmeRoleTypeRef node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeFamilyRef, java.lang.Object)
     */
    public Object visit(ASTAcmeFamilyRef node, Object data)
            throws ArmaniParserVisitorException {
        // ArmaniParserVisitorException thrown by either hook is not caught anywhere in this class,
        // so it surfaces from whichever visit call started the walk, with the rest of the tree
        // left unvisited.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeComponentBody, java.lang.Object)
     */
    public Object visit(ASTAcmeComponentBody node, Object data)
            throws ArmaniParserVisitorException {
        // Worked order: suppose a component declaration has this body as its only child and the
        // body holds two port declarations with no children. The calls then run
        // preVisit(declaration), preVisit(body), preVisit(port 1), postVisit(port 1),
        // preVisit(port 2), postVisit(port 2), postVisit(body), postVisit(declaration).
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeComponentDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeComponentDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        // If preVisit on a component declaration calls doNotVisitChildren, the walk yields
        // preVisit(declaration) and then postVisit(declaration), with nothing below it. A sibling
        // visited after it is still walked in full, because that sibling's basicVisit sets the
        // flag back to true before its own preVisit.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeConnectorBody, java.lang.Object)
     */
    public Object visit(ASTAcmeConnectorBody node, Object data)
            throws ArmaniParserVisitorException {
        // Children are taken in whatever order childrenAccept hands them over; this class adds no
        // sorting, filtering or reordering of its own.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeConnectorDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeConnectorDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmePortBody, java.lang.Object)
     */
    public Object visit(ASTAcmePortBody node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmePortDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmePortDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeRoleBody, java.lang.Object)
     */
    public Object visit(ASTAcmeRoleBody node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeRoleDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeRoleDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        // The visitor keeps no depth, parent or path information. A subclass that needs it can
        // push in preVisit and pop in postVisit. The pair stays matched for each node unless a
        // hook or a descendant throws, in which case the pending postVisit calls up the chain are
        // skipped.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeFamilyBody, java.lang.Object)
     */
    public Object visit(ASTAcmeFamilyBody node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.SimpleNode, java.lang.Object)
     */
    public Object visit(SimpleNode node, Object data)
            throws ArmaniParserVisitorException {
        // Java picks an overload by the static type of the argument, so this one is chosen
        // whenever the caller holds the node only as a SimpleNode. It gives the same behaviour as
        // the typed overloads because all of them end in basicVisit.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeCompUnit, java.lang.Object)
     */
    public Object visit(ASTAcmeCompUnit node, Object data)
            throws ArmaniParserVisitorException {
        // Passing the root here with some data object starts the whole walk. basicVisit hands that
        // same data reference to preVisit, to childrenAccept and to postVisit, and the null it
        // returns tells the caller nothing about the outcome.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeImportDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeImportDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeSystemDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmeSystemDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmeSystemBody, java.lang.Object)
     */
    public Object visit(ASTAcmeSystemBody node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTAcmePropertyDeclaration, java.lang.Object)
     */
    public Object visit(ASTAcmePropertyDeclaration node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTStringLiteral, java.lang.Object)
     */
    public Object visit(ASTStringLiteral node, Object data)
            throws ArmaniParserVisitorException {
        // Leaf nodes such as literals still get both hooks. When such a node has no children,
        // childrenAccept reaches nothing, and preVisit and postVisit arrive back to back for it.
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTFilename, java.lang.Object)
     */
    public Object visit(ASTFilename node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTPathSeparator, java.lang.Object)
     */
    public Object visit(ASTPathSeparator node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /* (non-Javadoc)
     * @see org.valrilor.armani.parser.ArmaniParserVisitor#visit(org.valrilor.armani.parser.ASTIdentifier, java.lang.Object)
     */
    public Object visit(ASTIdentifier node, Object data)
            throws ArmaniParserVisitorException {
        return basicVisit(node, data);
    }

    /**
     * This method will be called prior to the children of the provided
     * node being visited.
     * @param node the node on which the visitor is acting
     * @param data a context object passed to the node on accept()
     * @throws ArmaniParserVisitorException when the visitation processing encounters an unrecoverable condition
     */
    abstract public void preVisit(SimpleNode node, Object data)
    throws ArmaniParserVisitorException;
    
    /**
     * This method will be called after the children of the provided
     * node have been visited, or skipped.
     * @param node the node on which the visitor is acting
     * @param data a context object passed to the node on accept()
     * @throws ArmaniParserVisitorException when the visitation processing encounters an unrecoverable condition
     */
    abstract public void postVisit(SimpleNode node, Object data)
    throws ArmaniParserVisitorException;
    
    /**
     * Indicates that the children of the current SimpleNode should not be visited.  This
     * method will need to be called within preVisit() if one does not want children
     * visited.
     * 
     * @throws ArmaniParserVisitorException when the visitation processing encounters an unrecoverable condition
     */
    protected void doNotVisitChildren()
    throws ArmaniParserVisitorException {
        // This only changes the flag; the effect comes from basicVisit reading it after preVisit
        // returns. A call made from postVisit is reset by the next node's basicVisit before
        // anything reads it, so it prunes nothing. A call made from a child's preVisit prunes only
        // that child.
        this.visitChildren = false;
    }

    /**
     * Indicates that the children of the current SimpleNode _should_ be visited.  This
     * is the default, set by basicVisit() before preVisit() is called.
     * By default, children that are instances of SimpleNode within the parse tree will be
     * visited with the basicVisit() method.
     * 
     * @throws ArmaniParserVisitorException when the visitation processing encounters an unrecoverable condition
     */
    protected void doVisitChildren()
    throws ArmaniParserVisitorException {
        // basicVisit calls this before preVisit on every node, which is why no pruning decision
        // carries over from one node to the next. Calling it inside preVisit after
        // doNotVisitChildren undoes the pruning for that node, because only the last value before
        // the check counts.
        this.visitChildren = true;
    }
    
    /**
     * The implementation for any visit() method in this subclass will automatically
     * call the <code>preVisit(SimpleNode node, Object data)</code> method and will
     * visit the children unless doNotVisitChildren() is called within preVisit().
     * Afterwards postVisit() will always be called, whether or not the children
     * were visited.  basicVisit() will always return a Java null reference.
     * 
     * @param node the SimpleNode that is being visited
     * @param data a Java Object passed as a parameter to the visit() method
     * @return a Java null reference
     * @throws ArmaniParserVisitorException when the visitation processing encounters an unrecoverable condition
     */
    protected Object basicVisit(SimpleNode node, Object data)
    throws ArmaniParserVisitorException {
        // visit children by default; preVisit() may turn this off.
        this.doVisitChildren();
    
        // invoke node-specific preprocessing to any subclass of Node.
        this.preVisit(node, data);
    
        // actually walk the subtree.
        if ( this.visitChildren ) {
            // childrenAccept passes this visitor and the same data on to the children, so each
            // child comes back through one of the visit overloads into basicVisit. Every node's
            // hooks therefore wrap those of its whole subtree. If preVisit throws, neither this
            // line nor postVisit is reached for the node. If a child throws, this node's postVisit
            // is skipped as well.
            node.childrenAccept(this, data);
        }
    
        // invoke node-specific postprocessing to any subclass of Node.
        this.postVisit(node, data);
    
        // always return null.
        return null;
    }

    /**
     * The overloads from here to the end call this.basicVisit explicitly, which behaves exactly
     * like the unqualified calls above. A subclass that overrides basicVisit changes all of them
     * together.
     */
    public Object visit(ASTAcmeDesignDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeFamilyDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * When a property value node has child element nodes, each element's hooks run between the
     * parent's preVisit and postVisit. Pruning from preVisit on the parent therefore hides every
     * element beneath it.
     */
    public Object visit(ASTAcmePropertyCompoundElement node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyElement node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyRecord node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertySequence node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertySet node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeElementTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeGenericElementBody node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeGenericElementTypeDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeAttachmentDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeConnectorInstantiatedTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeFamilyInstantiationRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeInstanceRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePortInstantiatedTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeRoleInstantiatedTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeViewDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeViewBody node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeViewInstantiatedTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeViewTypeDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeViewTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Property type nodes such as boolean, float, int, string, any, record, sequence, set and enum
     * each have their own overload. All of them reach hooks typed only as SimpleNode, so per-type
     * handling needs a runtime class check in the hook or an override of the individual overload.
     */
    public Object visit(ASTAcmePropertyTypeDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeBoolean node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeFloat node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeInt node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeDeclarationRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeAny node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeString node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyRecordFieldDescription node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeRecord node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyValueDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeSequence node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeSet node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * A property block whose preVisit prunes it still gets its postVisit, so work placed in
     * postVisit runs even when the block's entries were skipped. A hook that depends on the
     * entries must not assume they were seen.
     */
    public Object visit(ASTAcmePropertyBlock node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyBlockEntry node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyRecordEntry node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Actual parameter nodes are walked like any other node, so each parameter subtree is visited
     * before postVisit runs on the parameter list that holds them.
     */
    public Object visit(ASTActualParams node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Binary design-rule expressions get postVisit only after every operand subtree below them has
     * finished. A subclass can therefore compute operands first and combine them in postVisit, as
     * long as it keeps the intermediate values in data or its own fields, since every visit
     * returns null.
     */
    public Object visit(ASTDRAdditiveExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTDesignRuleExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTDREqualityExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTDRIffExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTLiteralConstant node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTDRMultiplicativeExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * The visitor binds and evaluates nothing itself. For a quantified expression, any nodes below
     * it are simply reached in depth-first order, and all meaning is left to the hooks.
     */
    public Object visit(ASTQuantifiedExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTReference node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Pruning from preVisit on a design rule keeps every expression under it away from the hooks,
     * while the rule itself still receives both preVisit and postVisit.
     */
    public Object visit(ASTDesignRule node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeTypeRef node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTSetConstructor node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTSetExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTSetLiteralNode node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * A parenthetical expression is a node with its own overload, so a parenthesised operand adds
     * one more preVisit/postVisit pair around whatever nodes lie beneath it.
     */
    public Object visit(ASTParentheticalExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmePropertyTypeEnum node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit (ASTAcmeBindingDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit (ASTAcmeBindingsMapDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTAcmeRepresentationDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }


    public Object visit(ASTEnumIdentifier node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }


    public Object visit(ASTDRAndExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }


    public Object visit(ASTDRImpliesExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Unary expressions such as negation follow the same order as the binary ones: postVisit runs
     * after the subtree of their operand has been visited.
     */
    public Object visit(ASTDRNegateExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }


    public Object visit(ASTDRNegativeExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }


    public Object visit(ASTDRRelationalExpression node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTVariableSetDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit(ASTSetReference node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    public Object visit (ASTAcmeDesignAnalysisDeclaration node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

    /**
     * Like every other overload, this returns the null from basicVisit. A subclass that only
     * implements the hooks never sees a non-null result from any visit call on this class.
     */
    public Object visit(ASTFormalParam node, Object data) throws ArmaniParserVisitorException {
        return this.basicVisit(node, data);
    }

}
