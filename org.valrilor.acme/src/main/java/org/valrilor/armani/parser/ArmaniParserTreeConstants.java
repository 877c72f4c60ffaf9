/*
 * Defines one integer id for each parse tree node kind, plus a name table indexed by those ids.
 * Each constant's value is also its position in jjtNodeName, so jjtNodeName[JJTDRIFFEXPRESSION] is
 * jjtNodeName[76], which is "DRIffExpression". The ids and the names must stay in the same order
 * and have the same count. Inserting a kind in the middle shifts every later id and would make any
 * stored id or table lookup point at the wrong name.
 */
package org.valrilor.armani.parser;

/**
 * Fields declared in an interface are implicitly public, static and final. Any class that
 * implements this interface can therefore use these names unqualified, without prefixing them with
 * ArmaniParserTreeConstants.
 */
public interface ArmaniParserTreeConstants
{
  /**
   * The ids run from 0 to 94 with no gaps and no repeats, which gives 95 node kinds. Each value
   * can therefore be used directly as an index into jjtNodeName.
   */
  public int JJTACMECOMPUNIT = 0;
  public int JJTACMEIMPORTDECLARATION = 1;
  public int JJTSTRINGLITERAL = 2;
  public int JJTFILENAME = 3;
  public int JJTIDENTIFIER = 4;
  public int JJTPATHSEPARATOR = 5;
  public int JJTACMEFAMILYDECLARATION = 6;
  public int JJTACMEFAMILYBODY = 7;
  public int JJTACMESYSTEMDECLARATION = 8;
  public int JJTACMESYSTEMBODY = 9;
  public int JJTACMEDESIGNDECLARATION = 10;
  public int JJTACMECOMPONENTTYPEREF = 11;
  public int JJTACMECOMPONENTINSTANTIATEDTYPEREF = 12;
  public int JJTACMECONNECTORTYPEREF = 13;
  public int JJTACMECONNECTORINSTANTIATEDTYPEREF = 14;
  public int JJTACMEPORTTYPEREF = 15;
  public int JJTACMEPORTINSTANTIATEDTYPEREF = 16;
  public int JJTACMEROLETYPEREF = 17;
  public int JJTACMEROLEINSTANTIATEDTYPEREF = 18;
  public int JJTACMEVIEWTYPEREF = 19;
  public int JJTACMEVIEWINSTANTIATEDTYPEREF = 20;
  public int JJTACMEFAMILYREF = 21;
  public int JJTACMEFAMILYINSTANTIATIONREF = 22;
  public int JJTACMEELEMENTTYPEREF = 23;
  public int JJTACMEPROPERTYTYPEDECLARATIONREF = 24;
  public int JJTACMEINSTANCEREF = 25;
  public int JJTACMEGENERICELEMENTTYPEDECLARATION = 26;
  public int JJTACMEGENERICELEMENTBODY = 27;
  public int JJTACMEPORTTYPEDECLARATION = 28;
  public int JJTACMEPORTDECLARATION = 29;
  public int JJTACMEPORTBODY = 30;
  public int JJTACMEROLETYPEDECLARATION = 31;
  public int JJTACMEROLEDECLARATION = 32;
  public int JJTACMEROLEBODY = 33;
  public int JJTACMECOMPONENTTYPEDECLARATION = 34;
  public int JJTACMECOMPONENTDECLARATION = 35;
  public int JJTACMECOMPONENTBODY = 36;
  public int JJTACMECONNECTORTYPEDECLARATION = 37;
  public int JJTACMECONNECTORDECLARATION = 38;
  public int JJTACMECONNECTORBODY = 39;
  public int JJTACMEREPRESENTATIONDECLARATION = 40;
  public int JJTACMEBINDINGSMAPDECLARATION = 41;
  public int JJTACMEBINDINGDECLARATION = 42;
  public int JJTACMEATTACHMENTDECLARATION = 43;
  public int JJTACMEPROPERTYDECLARATION = 44;
  public int JJTACMEPROPERTYVALUEDECLARATION = 45;
  public int JJTENUMIDENTIFIER = 46;
  public int JJTACMEPROPERTYELEMENT = 47;
  public int JJTACMEPROPERTYCOMPOUNDELEMENT = 48;
  public int JJTACMEPROPERTYSET = 49;
  public int JJTACMEPROPERTYRECORDENTRY = 50;
  public int JJTACMEPROPERTYRECORD = 51;
  public int JJTACMEPROPERTYSEQUENCE = 52;
  public int JJTACMEPROPERTYTYPERECORD = 53;
  public int JJTACMEPROPERTYTYPESET = 54;
  public int JJTACMEPROPERTYTYPESEQUENCE = 55;
  public int JJTACMEPROPERTYTYPEENUM = 56;
  public int JJTACMEPROPERTYRECORDFIELDDESCRIPTION = 57;
  public int JJTACMEPROPERTYTYPEREF = 58;
  /**
   * Id 59 pairs with the lowercase string "void" at index 59 of jjtNodeName. A name lookup for
   * this kind returns that string rather than a capitalised node name.
   */
  public int JJTVOID = 59;
  public int JJTACMEPROPERTYTYPEDECLARATION = 60;
  public int JJTACMEPROPERTYBLOCKENTRY = 61;
  public int JJTACMEPROPERTYBLOCK = 62;
  public int JJTACMEPROPERTYTYPEINT = 63;
  public int JJTACMEPROPERTYTYPEANY = 64;
  public int JJTACMEPROPERTYTYPEFLOAT = 65;
  public int JJTACMEPROPERTYTYPESTRING = 66;
  public int JJTACMEPROPERTYTYPEBOOLEAN = 67;
  public int JJTACMEVIEWDECLARATION = 68;
  public int JJTACMEVIEWTYPEDECLARATION = 69;
  public int JJTACMEVIEWBODY = 70;
  public int JJTDESIGNRULE = 71;
  public int JJTACMEDESIGNANALYSISDECLARATION = 72;
  public int JJTFORMALPARAM = 73;
  public int JJTDESIGNRULEEXPRESSION = 74;
  /**
   * Ids 74 through 84 cover the DesignRuleExpression and DR-prefixed expression kinds. Their names
   * match node classes in this package, for example DRIffExpression at 76 and DRNegativeExpression
   * at 83.
   */
  public int JJTDRIMPLIESEXPRESSION = 75;
  public int JJTDRIFFEXPRESSION = 76;
  public int JJTDRANDEXPRESSION = 77;
  public int JJTDRNEGATEEXPRESSION = 78;
  public int JJTDREQUALITYEXPRESSION = 79;
  public int JJTDRRELATIONALEXPRESSION = 80;
  public int JJTDRADDITIVEEXPRESSION = 81;
  public int JJTDRMULTIPLICATIVEEXPRESSION = 82;
  public int JJTDRNEGATIVEEXPRESSION = 83;
  public int JJTPARENTHETICALEXPRESSION = 84;
  public int JJTREFERENCE = 85;
  public int JJTSETREFERENCE = 86;
  public int JJTACTUALPARAMS = 87;
  public int JJTLITERALCONSTANT = 88;
  public int JJTQUANTIFIEDEXPRESSION = 89;
  public int JJTVARIABLESETDECLARATION = 90;
  public int JJTSETEXPRESSION = 91;
  public int JJTSETLITERALNODE = 92;
  public int JJTSETCONSTRUCTOR = 93;
  /**
   * This is the last and highest id, 94. A new kind appended here would take 95, and its name
   * would be appended to the end of jjtNodeName. Appending keeps every existing id-to-name pairing
   * unchanged.
   */
  public int JJTACMETYPEREF = 94;


  /**
   * The lookup is by id. With JJTSETREFERENCE = 86, jjtNodeName[86] yields "SetReference". The
   * array holds 95 entries; the trailing comma after the last entry is legal Java and adds no
   * element. An id outside 0 to 94 makes the lookup throw ArrayIndexOutOfBoundsException.
   */
  public String[] jjtNodeName = {
    "AcmeCompUnit",
    "AcmeImportDeclaration",
    "StringLiteral",
    "Filename",
    "Identifier",
    "PathSeparator",
    "AcmeFamilyDeclaration",
    "AcmeFamilyBody",
    "AcmeSystemDeclaration",
    "AcmeSystemBody",
    "AcmeDesignDeclaration",
    "AcmeComponentTypeRef",
    "AcmeComponentInstantiatedTypeRef",
    "AcmeConnectorTypeRef",
    "AcmeConnectorInstantiatedTypeRef",
    "AcmePortTypeRef",
    "AcmePortInstantiatedTypeRef",
    "AcmeRoleTypeRef",
    "AcmeRoleInstantiatedTypeRef",
    "AcmeViewTypeRef",
    "AcmeViewInstantiatedTypeRef",
    "AcmeFamilyRef",
    "AcmeFamilyInstantiationRef",
    "AcmeElementTypeRef",
    "AcmePropertyTypeDeclarationRef",
    "AcmeInstanceRef",
    "AcmeGenericElementTypeDeclaration",
    "AcmeGenericElementBody",
    "AcmePortTypeDeclaration",
    "AcmePortDeclaration",
    "AcmePortBody",
    "AcmeRoleTypeDeclaration",
    "AcmeRoleDeclaration",
    "AcmeRoleBody",
    "AcmeComponentTypeDeclaration",
    "AcmeComponentDeclaration",
    "AcmeComponentBody",
    "AcmeConnectorTypeDeclaration",
    "AcmeConnectorDeclaration",
    "AcmeConnectorBody",
    "AcmeRepresentationDeclaration",
    "AcmeBindingsMapDeclaration",
    "AcmeBindingDeclaration",
    "AcmeAttachmentDeclaration",
    "AcmePropertyDeclaration",
    "AcmePropertyValueDeclaration",
    "EnumIdentifier",
    "AcmePropertyElement",
    "AcmePropertyCompoundElement",
    "AcmePropertySet",
    "AcmePropertyRecordEntry",
    "AcmePropertyRecord",
    "AcmePropertySequence",
    "AcmePropertyTypeRecord",
    "AcmePropertyTypeSet",
    "AcmePropertyTypeSequence",
    "AcmePropertyTypeEnum",
    "AcmePropertyRecordFieldDescription",
    "AcmePropertyTypeRef",
    "void",
    "AcmePropertyTypeDeclaration",
    "AcmePropertyBlockEntry",
    "AcmePropertyBlock",
    "AcmePropertyTypeInt",
    "AcmePropertyTypeAny",
    "AcmePropertyTypeFloat",
    "AcmePropertyTypeString",
    "AcmePropertyTypeBoolean",
    "AcmeViewDeclaration",
    "AcmeViewTypeDeclaration",
    "AcmeViewBody",
    "DesignRule",
    "AcmeDesignAnalysisDeclaration",
    "FormalParam",
    "DesignRuleExpression",
    "DRImpliesExpression",
    "DRIffExpression",
    "DRAndExpression",
    "DRNegateExpression",
    "DREqualityExpression",
    "DRRelationalExpression",
    "DRAdditiveExpression",
    "DRMultiplicativeExpression",
    "DRNegativeExpression",
    "ParentheticalExpression",
    "Reference",
    "SetReference",
    "ActualParams",
    "LiteralConstant",
    "QuantifiedExpression",
    "VariableSetDeclaration",
    "SetExpression",
    "SetLiteralNode",
    "SetConstructor",
    "AcmeTypeRef",
  };
}
