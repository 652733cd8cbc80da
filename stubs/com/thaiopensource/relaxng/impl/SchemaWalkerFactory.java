/*
 * Replaces com.thaiopensource.relaxng.impl.SchemaWalkerFactory, which the editor's
 * XMLCachingGrammarPool calls and jing 20030619 does not serve. Written from its callers: it turns
 * a Xerces XML Schema grammar into jing patterns (built with jing's package-private pattern
 * builder, hence this package) and a PatternWalker over them. Values are checked by Xerces.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.StreamingValidatorImpl;

/**
 * One grammar (one target namespace) to a walker whose start is the choice of its global
 * elements. Occurrence counts above one become "one or more".
 */
public class SchemaWalkerFactory {
    private final SchemaPatternBuilder spb = new SchemaPatternBuilder();
    private final HashMap elements = new HashMap();
    private final HashMap types = new HashMap();
    private final HashMap substitutes = new HashMap();
    private RefPattern any;

    public static PatternWalker schemaToWalker(SchemaGrammar g, PatternPool pool) {
        SchemaWalkerFactory f = new SchemaWalkerFactory();
        XSNamedMap globals = g.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < globals.getLength(); i++) {
            XSElementDeclaration e = (XSElementDeclaration)globals.item(i);
            for (XSElementDeclaration h = e.getSubstitutionGroupAffiliation(); h != null; h = h.getSubstitutionGroupAffiliation()) {
                List list = (List)f.substitutes.get(h);
                if (list == null)
                    f.substitutes.put(h, list = new ArrayList());
                list.add(e);
            }
        }
        Pattern start = f.spb.makeNotAllowed();
        for (int i = 0; i < globals.getLength(); i++) {
            XSElementDeclaration e = (XSElementDeclaration)globals.item(i);
            if (!e.getAbstract())
                start = f.spb.makeChoice(start, f.element(e));
        }
        return new PatternWalker(pool, start.expand(f.spb));
    }

    private Pattern element(XSElementDeclaration e) {
        RefPattern ref = (RefPattern)elements.get(e);
        if (ref == null) {
            elements.put(e, ref = new RefPattern(e.getName()));
            String ns = e.getNamespace() == null ? "" : e.getNamespace();
            ref.setPattern(spb.makeElement(new SimpleNameClass(new Name(ns, e.getName())), type(e.getTypeDefinition()), null));
        }
        return ref;
    }

    /** The element where it is used: itself or any member of its substitution group. */
    private Pattern elementUse(XSElementDeclaration e) {
        Pattern p = e.getAbstract() ? spb.makeNotAllowed() : element(e);
        List list = (List)substitutes.get(e);
        for (int i = 0; list != null && i < list.size(); i++) {
            XSElementDeclaration s = (XSElementDeclaration)list.get(i);
            if (!s.getAbstract())
                p = spb.makeChoice(p, element(s));
        }
        return p;
    }

    /** The attributes and content of an element of type t. */
    private Pattern type(XSTypeDefinition t) {
        if (t.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
            return data((XSSimpleTypeDefinition)t);
        RefPattern ref = (RefPattern)types.get(t);
        if (ref != null)
            return ref;
        types.put(t, ref = new RefPattern(String.valueOf(t.getName())));
        XSComplexTypeDefinition ct = (XSComplexTypeDefinition)t;
        Pattern p = spb.makeEmpty();
        XSObjectList uses = ct.getAttributeUses();
        for (int i = 0; i < uses.getLength(); i++) {
            XSAttributeUse u = (XSAttributeUse)uses.item(i);
            String ns = u.getAttrDeclaration().getNamespace();
            Pattern a = spb.makeAttribute(new SimpleNameClass(new Name(ns == null ? "" : ns, u.getAttrDeclaration().getName())),
                                          data(u.getAttrDeclaration().getTypeDefinition()), null);
            p = spb.makeGroup(p, u.getRequired() ? a : spb.makeOptional(a));
        }
        if (ct.getAttributeWildcard() != null)
            p = spb.makeGroup(p, spb.makeZeroOrMore(spb.makeAttribute(nameClass(ct.getAttributeWildcard()), spb.makeText(), null)));
        Pattern content;
        switch (ct.getContentType()) {
        case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
            content = data(ct.getSimpleType());
            break;
        case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
            content = particle(ct.getParticle());
            break;
        case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
            content = ct.getParticle() == null ? spb.makeText() : spb.makeMixed(particle(ct.getParticle()));
            break;
        default:
            content = spb.makeEmpty();
        }
        ref.setPattern(spb.makeGroup(p, content));
        return ref;
    }

    private Pattern particle(XSParticle particle) {
        if (particle == null || (particle.getMaxOccurs() == 0 && !particle.getMaxOccursUnbounded()))
            return spb.makeEmpty();
        Pattern p;
        if (particle.getTerm() instanceof XSElementDeclaration)
            p = elementUse((XSElementDeclaration)particle.getTerm());
        else if (particle.getTerm() instanceof XSWildcard)
            p = spb.makeElement(nameClass((XSWildcard)particle.getTerm()), anyContent(), null);
        else {
            XSModelGroup group = (XSModelGroup)particle.getTerm();
            XSObjectList parts = group.getParticles();
            short compositor = group.getCompositor();
            p = compositor == XSModelGroup.COMPOSITOR_CHOICE ? spb.makeNotAllowed() : spb.makeEmpty();
            for (int i = 0; i < parts.getLength(); i++) {
                Pattern part = particle((XSParticle)parts.item(i));
                p = compositor == XSModelGroup.COMPOSITOR_CHOICE ? spb.makeChoice(p, part)
                    : compositor == XSModelGroup.COMPOSITOR_ALL ? spb.makeInterleave(p, part) : spb.makeGroup(p, part);
            }
        }
        if (particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1)
            p = spb.makeOneOrMore(p);
        return particle.getMinOccurs() == 0 ? spb.makeOptional(p) : p;
    }

    private NameClass nameClass(XSWildcard w) {
        if (w.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY)
            return new AnyNameClass();
        StringList list = w.getNsConstraintList();
        NameClass nc = null;
        for (int i = 0; i < list.getLength(); i++) {
            NameClass ns = new NsNameClass(list.item(i) == null ? "" : list.item(i));
            nc = nc == null ? ns : new ChoiceNameClass(nc, ns);
        }
        if (w.getConstraintType() == XSWildcard.NSCONSTRAINT_NOT)
            return nc == null ? (NameClass)new AnyNameClass() : new AnyNameExceptNameClass(nc);
        return nc == null ? new NullNameClass() : nc;
    }

    /** Any attributes, text and elements, at any depth. */
    private Pattern anyContent() {
        if (any == null) {
            any = new RefPattern("any");
            any.setPattern(spb.makeZeroOrMore(spb.makeChoice(spb.makeChoice(
                spb.makeAttribute(new AnyNameClass(), spb.makeText(), null), spb.makeText()),
                spb.makeElement(new AnyNameClass(), any, null))));
        }
        return any;
    }

    /** A choice of the values of an enumerated type, else data checked by Xerces. */
    private Pattern data(XSSimpleTypeDefinition st) {
        Datatype dt = new XsdDatatype(st);
        StringList values = st.getLexicalEnumeration();
        if (values == null || values.getLength() == 0)
            return spb.makeData(dt);
        Pattern p = spb.makeNotAllowed();
        for (int i = 0; i < values.getLength(); i++) {
            Object value = dt.createValue(values.item(i), null);
            if (value != null)
                p = spb.makeChoice(p, spb.makeValue(dt, value));
        }
        return p;
    }

    /** An XML Schema simple type as a RELAX NG datatype; values are normalized strings. */
    private static class XsdDatatype implements Datatype {
        private final XSSimpleTypeDefinition type;

        XsdDatatype(XSSimpleTypeDefinition type) {
            this.type = type;
        }

        public boolean isValid(String str, ValidationContext vc) {
            return createValue(str, vc) != null;
        }

        public void checkValid(String str, ValidationContext vc) throws DatatypeException {
            if (!isValid(str, vc))
                throw new DatatypeException();
        }

        public DatatypeStreamingValidator createStreamingValidator(ValidationContext vc) {
            return new StreamingValidatorImpl(this, vc);
        }

        public Object createValue(String str, ValidationContext vc) {
            if (!(type instanceof XSSimpleType))
                return str;
            ValidationState state = new ValidationState();
            state.setExtraChecking(false);
            ValidatedInfo info = new ValidatedInfo();
            try {
                ((XSSimpleType)type).validate(str, state, info);
                return info.normalizedValue != null ? info.normalizedValue : str;
            }
            catch (InvalidDatatypeValueException e) {
                return null;
            }
            catch (RuntimeException e) {
                // QName and NOTATION values need a namespace context the walker does not have.
                return str;
            }
        }

        /**
         * Values compare as the normalized strings that createValue returns. Two lexical forms of
         * one XML Schema value therefore count as different here: for xs:decimal, "1.0" and "1.00"
         * do not match, although XML Schema treats them as equal.
         */
        public boolean sameValue(Object value1, Object value2) {
            return value1.equals(value2);
        }

        public int valueHashCode(Object value) {
            return value.hashCode();
        }

        /**
         * Every type reports no ID type and no context dependence, xs:ID, xs:IDREF and xs:QName
         * included. Jing's own XML Schema datatypes report ID, IDREF and context dependence for
         * these types.
         */
        public int getIdType() {
            return ID_TYPE_NULL;
        }

        public boolean isContextDependent() {
            return false;
        }

        public String toString() {
            return type.getName() != null ? type.getName() : "anonymous";
        }
    }
}
