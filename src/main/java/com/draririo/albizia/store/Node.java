package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.bdd.Handler;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Cette classe est la représentation Artefact d'un noeud de DAG.<br>
 * La généalogie d'un noeud (père et fils) est dupliqué pour optimiser les <br>
 * recherches : cela évite des passages par le conteneur du graph. <br>
 */
public class Node extends AlbiNode implements Comparable<Node>
{
  /** nom du noeud */
  private String _name;

  /** id du noeud */
  private int _id;

  /** indice du noeud, -1 par défaut */
  private int _indice;

  /** label du noeud */
  private String _label;

  /** Le type de noeud parmi {Type} */
  private Type _type;

  /** Drapeau BDD associé au noeud */
  int _bddFlag;
  
  int _flag;

  
  /** Les attributs du DAG */
  private Map<String, String> _attributes;

  /**
   * Constructeur.
   *
   * @param name un nom
   */
  public Node(String name)
  {
    this(Type.VAR); //  par défaut un DAG est une variable
    _name = name;
  }

  /**
   * Constructeur.
   *
   * @param t le type d'un noeud
   */
  public Node(Type t)
  {
    this();
    _type = t;
  }

  /** Constructeur */
  private Node()
  {
    // The lists and the attribute map stay null until first use, and the accessors below treat
    // null as empty.
    _name = null;
    _attributes = null;
    _parents = null;
    _children = null;
    _flag = 0;
    _indice=-1;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  void setName(String name)
  {
    _name = name;
  }

  /**
   * Indique l'id du noeud.
   */
  public int getID()
  {
    return _id;
  }

  void setID(int id)
  {
    _id = id;
  }

  
  @Override
  public int getIndice()
  {
    return _indice;
  }

  void setIndice(int id)
  {
    _indice = id;
  }
  
  
  /**
   * Le tri n'a de sens que si les deux noeuds sont des VAR.
   */
  @Override
  public int compareTo(Node o)
  {
    // Types are compared first, by enum order. Two VAR nodes are ordered by name. Two non-VAR
    // nodes of the same type compare as equal, so a sorted set keeps only one of them.
    int result = _type.compareTo(o.getType());
    if (result != 0)
    {
      return result;
    }
    if (_type == Type.VAR)
    {
      return _name.compareTo(o.getName());
    }
    else
    {
      return 0;
    }
  }

  @Override
  public String getLabel()
  {
    return _label;
  }

  @Override
  public void setLabel(String lbl)
  {
    _label = lbl;
  }

  @Override
  public Type getType()
  {
    return _type;
  }

  /**
   * Retourne le drapeau BDD associé au DAG.
   */
  public int getBddFlag()
  {
    return _bddFlag;
  }

  /**
   * Initialisation du drapeau BDD associé à ce DAG.
   */
  public void setBddFlag(int v)
  {
    _bddFlag = v;
  }

  @Override
  public int getFlag()
  {
    return _flag;
  }

  @Override
  public void setFlag(int v)
  {
    _flag = v;
  }

  @Override
  public boolean isRoot()
  {
    // A null list is treated like an empty one, so a node that was never linked is both a root and
    // a leaf.
    if (_parents == null)
    {
      return true;
    }
    else
    {
      return _parents.isEmpty();
    }
  }

  @Override
  public boolean isLeaf()
  {
    if (_children == null)
    {
      return true;
    }
    else
    {
      return _children.isEmpty();
    }
  }

  @Override
  public boolean isHouseEvent()
  {
    if (_type != Type.VAR)
    {
      return false; //  une maison doit etre un noeud VAR
    }
    // On teste si une maison possede un fils qui lui dit s'il appartient au TRUE
    // ou au FALSE
    if (getChildrenNumber() != 1)
    {
      return false;
    }

    // A house event is a VAR whose single child is the TRUE or FALSE constant.
    Node def = getChildren().get(0);
    if (def.getType() == Type.TRUE)
    {
      return true;
    }
    if (def.getType() == Type.FALSE)
    {
      return true;
    }
    return false;
  }

  /**
   * Retourne les attributs de la DAG sous la forme d'une table (nom d'attribut,valeur de l'attribut). NULL si aucun
   * attribut.
   */
  @Override
  public Map<String, String> getAttributes()
  {
    return _attributes;
  }

  /**
   * Ajoute un attribut à la déclaration d'attributs associée au DAG.
   * Cet attribut est un couple (nom de l'attribut, valeur de l'attribut).
   *
   * @param attr - nom de l'attribut à ajouter
   * @param val - valeur de l'attribut à ajouter
   */
  @Override
  public void addAttribute(String attr, String val)
  {
    if (_attributes == null)
    {
      _attributes = new TreeMap<>();
    }
    _attributes.put(attr, val);
  }

  @Override
  public String getAttribute(String nameAttr)
  {
    if (_attributes == null)
    {
      return null;
    }
    return _attributes.get(nameAttr);
  }

  //---------------------------------------------------------------------------------------
  // DAG

  private Expression _distribution = null;

  /** La liste des noeuds parents de celui-ci */
  private List<Node> _parents;

  /** La liste des noeuds enfants de celui-ci */
  private List<Node> _children;

  /** positionne une distribution */
  public void setDistribution(Expression distrib)
  {
    _distribution = distrib;
  }

  /** Retourne la distribution associé aux feuilles */
  @Override
  public Expression getDistribution()
  {
    return _distribution;
  }

  /**
   * Ajoute une relation père à ce noeud.
   *
   * @param an Le père.
   */
  public void addParent(Node an)
  {
    if (_parents == null)
    {
      _parents = new ArrayList<Node>();
    }
    _parents.add(an);
  }

  /**
   * Retourne la liste des parents du noeud.
   */
  @Override
  public List<? extends AlbiNode> getParents()
  {
    // Allocating here lets callers add to or remove from the returned list, which is the node's
    // own list.
    if (_parents == null)
    {
      _parents = new ArrayList<Node>();
    }
    return _parents;
  }

  /**
   * Retourne la liste des noms des parents du noeud.
   */
  @Override
  public List<String> getParentsNames()
  {
    //  alloue la liste si nécessaire
    if (_parents == null)
    {
      _parents = new ArrayList<Node>();
    }

    //  construit la liste des noms
    List<String> names = new ArrayList<String>();
    for (Node parent : _parents)
    {
      names.add(parent.getName());
    }
    return names;
  }

  /**
   * Retourne le nombre de parents d'un noeud
   */
  @Override
  public int getParentsNumber()
  {
    if (_parents == null)
    {
      return 0;
    }
    else
    {
      return _parents.size();
    }
  }

  /**
   * Ajoute une relation fils à ce noeud.
   *
   * @param an Le fils.
   */
  public void addChild(Node an)
  {
    if (_children == null)
    {
      _children = new ArrayList<Node>();
    }
    _children.add(an);
  }

  /**
   * Replace un noeud enfant par un autre.
   *
   * @param oldChild l'enfant à remplacer
   * @param newChild le nouvel enfant
   */
  public boolean replaceChild(Node oldChild, Node newChild)
  {
    if (_children == null)
    {
      return false;
    }

    boolean find = false;
    for (int i = 0; i < _children.size(); i++)
    {
      Node child = _children.get(i);
      // Matching is by identity, and every occurrence is replaced. Each replacement removes one
      // entry from the old child's parents and adds one to the new child's, so parent lists keep
      // one entry per edge.
      if (child == oldChild)
      {
        find = true;
        _children.set(i, newChild);
        child.getParents().remove(this);
        newChild.addParent(this);
      }

    }
    return find;
  }

  /**
   * Remplace la liste des enfants en fonction du tableau fourni en argument.
   * C'est une méthode de méchant...
   *
   * @param children la nouvelle liste des enfants
   */
  void replaceChildren(ArrayList<Node> children)
  {
    // The parent lists of the new children are not updated, so callers must keep them consistent.
    _children = children;
  }

  /**
   * Retourne la liste des enfants d'un noeud.
   * @return la liste des enfants non NULL.
   */
  @Override
  public List<Node> getChildren()
  {
    //  Alloue la liste si nécessaire
    if (_children == null)
    {
      _children = new ArrayList<Node>();
    }
    return _children;
  }

  /**
   * Retourne la liste des noms des enfants d'un noeud.
   * @return la liste des enfants non NULL.
   */
  @Override
  public List<String> getChildrenNames()
  {
    // Alloue la liste si nécessaire
    if (_children == null)
    {
      _children = new ArrayList<Node>();
    }

    //  construit la liste des noms
    List<String> names = new ArrayList<String>();
    for (Node child : _children)
    {
      names.add(child.getName());
    }
    return names;
  }

  /**
   * Retourne le nombre d'enfants d'un noeud
   */
  @Override
  public int getChildrenNumber()
  {
    if (_children == null)
    {
      return 0;
    }
    else
    {
      return _children.size();
    }

  }

  /**
   * Liaison entre le DAG et son BDD. Cette structure est utilisé pour récuperer en O(1) le BDD associé à ce DAG. Le
   * BDD est par principe propre au couple (handler,dag).
   */
  Map<Handler, Integer> _bddFromHandler = new LinkedHashMap<Handler, Integer>();

  /**
   * Ajoute le BDD associé à ce DAG en fonction du handler qui possede le BDD correspondant.
   *
   * @param hBDD - le handler adhoc pris en paramètre
   * @param bdd - le id du bdd adhoc pris en paramètre
   */
  public void addBDDForHandler(Handler hBDD, int bdd)
  {
    // At most one BDD per handler is allowed. The assert is checked only when assertions are
    // enabled.
    assert  _bddFromHandler.get(hBDD)==null;
    _bddFromHandler.put(hBDD, bdd);
  }

  /**
   * Retourne le BDD associé au DAG en fonction du handler.
   *
   * @param hBDD le handler adhoc pris en paramètre
   * @return le BDD associé au DAG, NULL si pas associé à aucun BDD
   */
  public Integer getBDDForHandler(Handler hBDD)
  {
    return _bddFromHandler.get(hBDD);
  }

  /**
   * Retourne l'index du BDD associé au DAG en fonction du handler. ce qui supprime la liaison hBDD,dag pour ce DAG
   *
   * @param hBDD le handler adhoc pris en paramètre
   * @return le BDD associé au DAG, NULL si pas associé à aucun BDD
   */
  public Integer removeBDDForHandler(Handler hBDD)
  {
    assert _bddFromHandler.get(hBDD)!=null;
    return _bddFromHandler.remove(hBDD);
  }

  /**
   * Retourne le premier handler le classe hClass associé au DAG.
   *
   * @param hClass la classe du handler recherché
   */
  public Handler getHandlerOf(Class<? extends Handler> hClass)
  {
    // The map keeps insertion order, so the first matching handler that was added wins.
    for (Handler handler : _bddFromHandler.keySet())
    {
      if (hClass.isInstance(handler))
      {
        return handler;
      }
    }
    return null;
  }

  //-------------------------------------------------------------------------------
  // Simulation

  /** VALEUR FAUX POUR LA SIMULATION */
  public static final char SIMUL_FALSE = 0;

  /** VALEUR VRAI POUR LA SIMULATION */
  public static final char SIMUL_TRUE = 1;

  /** VALEUR INDEFINIE POUR LA SIMULATION */
  public static final char SIMUL_UNDEF = 2;

  /** LA VALEUR RENVOYE PAR LA DERNIERE SIMULATION */
  char _simulValue;

  /** positionne la valeur pour la simulation */
  public void setSimulValue(char value)
  {
    _simulValue = value;
  }

  /** retourne la valeur pour la simulation */
  public char getSimulValue()
  {
    return _simulValue;
  }

  /**
   * Calcule la valeur de simulation de ce noeud à partir de celles des noeuds enfants, si elle n'est pas déjà
   * définie. Renvoi la valeur calculée.
   */
  public char simulEval()
  {
    // Results are cached in _simulValue, and only SIMUL_UNDEF triggers a recomputation, so callers
    // must reset every node they want re-evaluated. A new node's char field starts at 0, which
    // equals SIMUL_FALSE, so it reads as false until it is set to SIMUL_UNDEF.
    if (_simulValue != SIMUL_UNDEF)
    {
      return _simulValue;   // la valeur est défini
    }

    switch (_type)
    {
      case VAR:
        if (isLeaf())
        {
          return _simulValue = SIMUL_FALSE;  // non affecté par défaut
        }
        else
        {
          // Only the first child defines the variable's value.
          return _simulValue = _children.get(0).simulEval(); // la valeur du noeud enfant
        }
      case FALSE:
        return _simulValue = SIMUL_FALSE;
      case TRUE:
        return _simulValue = SIMUL_TRUE;

      case AND:
        // Only a SIMUL_FALSE child stops the loop, and the children after it are not evaluated, so
        // they keep their previous cached values. Any other child value, SIMUL_UNDEF included,
        // lets the loop run on toward SIMUL_TRUE. An empty child list gives SIMUL_TRUE.
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_FALSE)
          {
            return _simulValue = SIMUL_FALSE;
          }
        }
        return _simulValue = SIMUL_TRUE;

      case NAND:
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_FALSE)
          {
            return _simulValue = SIMUL_TRUE;
          }
        }
        return _simulValue = SIMUL_FALSE;

      case OR:
        // This mirrors AND: it stops at the first SIMUL_TRUE child, and an empty child list gives
        // SIMUL_FALSE.
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            return _simulValue = SIMUL_TRUE;
          }
        }
        return _simulValue = SIMUL_FALSE;

      case NOR:
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            return _simulValue = SIMUL_FALSE;
          }
        }
        return _simulValue = SIMUL_TRUE;

      case NOT:
        switch (_children.get(0).simulEval())
        {
          case SIMUL_FALSE:
            return _simulValue = SIMUL_TRUE;
          case SIMUL_TRUE:
            return _simulValue = SIMUL_FALSE;
          default:
            return _simulValue = SIMUL_UNDEF;
        }

        case ATLEAST:
        {
        int nbr = 0;
        // The attribute key includes the single quotes. Every child is evaluated, with no
        // short-circuit. With AtLeast 2 and children true, false, true, nbr is 2 and the result is
        // SIMUL_TRUE. A missing attribute makes parseInt throw NumberFormatException.
        int min = Integer.parseInt(getAttribute("'AtLeast@Albizia'"));
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            nbr++;
          }
        }
        if (nbr >= min)
        {
          return _simulValue = SIMUL_TRUE;
        }
        else
        {
          return _simulValue = SIMUL_FALSE;
        }
      }

      case CARDINALITY:
      {
        int nbr = 0;
        int min = Integer.parseInt(getAttribute("'AtLeast@Albizia'"));
        int max = Integer.parseInt(getAttribute("'AtMost@Albizia'"));
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            nbr++;
          }
        }
        // Both bounds are inclusive. With AtLeast 1 and AtMost 2, three true children give
        // SIMUL_FALSE.
        if (nbr >= min && nbr <= max)
        {
          return _simulValue = SIMUL_TRUE;
        }
        else
        {
          return _simulValue = SIMUL_FALSE;
        }
      }

      case IFF:
      {
        int nbr = 0;
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            nbr++;
          }
        }
        // This is true when the number of non-true children is even. With 3 children and 1 true, 3
        // % 2 equals 1 % 2, so the result is SIMUL_TRUE. With two children this is plain
        // equivalence.
        if (_children.size() % 2 == nbr % 2)
        {
          return _simulValue = SIMUL_TRUE;
        }
        else
        {
          return _simulValue = SIMUL_FALSE;
        }
      }

      case XOR:
      {
        int nbr = 0;
        for (Node child : _children)
        {
          if (child.simulEval() == SIMUL_TRUE)
          {
            nbr++;
          }
        }
        // This is true for an odd count of true children, so an empty child list gives
        // SIMUL_FALSE.
        if (nbr % 2 == 1)
        {
          return _simulValue = SIMUL_TRUE;
        }
        else
        {
          return _simulValue = SIMUL_FALSE;
        }
      }

      case IMPLY:
        // Only the first two children are read, and the second is evaluated only when the first is
        // SIMUL_TRUE.
        if ( _children.get(0).simulEval() == SIMUL_TRUE && _children.get(1).simulEval() == SIMUL_FALSE)
        {
          return _simulValue = SIMUL_FALSE;
        }
        else
        {
          return _simulValue = SIMUL_TRUE;
        }

      case ITE:
        // A condition that is SIMUL_UNDEF or SIMUL_FALSE selects the third child. The branch that
        // is not taken is not evaluated.
        if (_children.get(0).simulEval() == SIMUL_TRUE)
        {
          return _simulValue = _children.get(1).simulEval();
        }
        else
        {
          return _simulValue = _children.get(2).simulEval();
        }

    }
    // Types with no case here (EXISTS, FORALL, COFACTOR) return SIMUL_UNDEF without caching a
    // result.
    return SIMUL_UNDEF;
  }

  /**
   * propage une valeur modifiée par affectation de setSimValue(). La modification ne peut s'effectuer que sur une
   * variable.
   */
  public void simulUpdateParents()
  {
    // Each parent is reset and re-evaluated from the cached values of its children. The update
    // climbs further only when the parent's value changed, so propagation stops at the first
    // unchanged ancestor. A parent reached through several paths is re-evaluated once per path.
    if (_parents == null)
    {
      return;
    }

    // A FAIRE : verifier s'il y a des boucles infinis.
    for (Node parent : _parents)
    {
      char oldValue = parent.getSimulValue(); // sauvegarde la valeur courante
      parent.setSimulValue(SIMUL_UNDEF);  // invalide la valeur
      if (parent.simulEval() != oldValue)  // calcule la valeur et vérifie le changement
      {
        parent.simulUpdateParents();  // et recursivite en cas de changement
      }
    }
  }

  /**
   * Ecrit au format dag le noeud. Si le noeud est une feuille, l'écriture se fera comme dans le format A-la-Aralia, avec
   * le mot clef law. sinon le noeud s'écrira comme une référence à une variable.
   *
   * @param out le flux où écrire l'élément
   */
  public void printDAG(Appendable out) throws IOException
  {
    if (_type != AlbiNode.Type.VAR)
    {
      return; // //on n'écrit que les noeuds de type VAR
    }

    // A VAR with one child writes "name := formula;". A VAR that is a leaf with parents, or that
    // has several children, writes no definition line, yet printDAGOther still runs for it.
    if (getChildrenNumber() == 1)
    {
      out.append(getName());

      if (isRoot())
      {
        out.append(" /* root */");
      }
      out.append(" := ");

      Node def = getChildren().get(0); //  la variable n'a qu'un fils
      def.printDAGFormula(out);
      out.append(";\n");
    }
    else if (getChildrenNumber() == 0 && getParentsNumber() == 0)
    // un noeud disjoint sans occurence n'est pas pris en compte dans les expressions.
    // on le sort alors quand même pour pouvoir alouer la stucture.
    {
      out.append(getName());
      out.append(" := ;\n"); // il faut laisser le champ libre !
    }

    printDAGOther(out);
  }

  /**
   * Ecrit au format dag la partie non bdd du noeud : label, distribution et attributs.
   *
   * @param out le flux où écrire l'élément
   */
  void printDAGOther(Appendable out) throws IOException
  {
    if ( _label  != null && !_label.isEmpty() ) 
    {
      out.append("/*label(").append(getName()).append("):").append(_label).append("*/\n");
    }

    // A law is written only for a leaf, so a distribution on a node with children is not written.
    // An expression that is not a distribution gets the "constant" keyword and is printed with
    // first set to true.
    if (_distribution != null && isLeaf())
    {
      out.append("law ");
      out.append(getName());
      out.append(" ");
      if (!_distribution.isDistribution())
      {
        out.append("constant ");
        _distribution.printDAG(out, true);
      }
      else
      {
        _distribution.printDAG(out, false);
      }
      out.append(";\n");
    }
    if (_attributes != null)
    {
      // _attributes is a TreeMap, so attribute lines come out sorted by key. Values are written
      // between quotes as they are.
      for (Map.Entry<String, String> attr : _attributes.entrySet())
      {
        String key = attr.getKey();
        if (!key.startsWith("#"))  // les attributs qui commencent par # sont des attributs de noms réservés de albizia
        {
          out.append("attribute set ");
          out.append(AlbiStore.getPatternFullID().matcher(key).matches() ? key : "'" + key + "'");
          out.append(" ");
          out.append(getName());
          out.append(" \"");
          out.append(attr.getValue());
          out.append("\" ;\n");
        }
      }
    }
  }

  /**
   * Imprime la formule pour dag
   *
   * @param out le flux où écrire l'expression
   * @throws IOException s'il y a un problème d'écriture
   */
  public void printDAGFormula(Appendable out) throws IOException
  {
    switch (_type)
    {
      case VAR:
        out.append(_name);
        break;
      case FALSE:
      case TRUE:
        out.append(_type.ToStringDag());
        break;

      case AND:
      case OR:
      case IFF:
      case XOR:
      case IMPLY:
      {
        // Children are joined by the operator's DAG symbol inside parentheses. A single child
        // prints as "( x )" with no operator.
        out.append("( ");
        Iterator<Node> i = _children.iterator();
        while (i.hasNext())
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
          {
            out.append(" " + _type.ToStringDag() + " ");
          }
        }
        out.append(" )");
        break;
      }

      case NAND:
      case NOR:
      {
        // NAND and NOR are written as a call named by ToStringXml, with comma-separated arguments.
        out.append(_type.ToStringXml() + "(");
        Iterator<Node> i = _children.iterator();
        while (i.hasNext())
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
          {
            out.append(", ");
          }
        }
        out.append(")");
        break;
      }

      case NOT:
      {
        Iterator<Node> i = _children.iterator();
        // Only the first child is written.
        out.append("-");
        i.next().printDAGFormula(out);
        break;
      }

      case ATLEAST:
      {
        out.append("@(");
        String atLeast = getAttribute("'AtLeast@Albizia'");
        // A missing bound is written as 0, whereas simulEval throws on the same missing attribute.
        if (atLeast == null)
        {
          out.append("0");
        }
        else
        {
          out.append(atLeast);
        }
        out.append(", [");

        Iterator<Node> i = _children.iterator();
        while (i.hasNext())
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
          {
            out.append(", ");
          }
        }
        out.append("] )");
        break;
      }

      case CARDINALITY:
      {
        out.append("#(");
        String atLeast = getAttribute("'AtLeast@Albizia'");
        if (atLeast == null)
        {
          out.append("0");
        }
        else
        {
          out.append(atLeast);
        }
        out.append(", ");
        String atMost = getAttribute("'AtMost@Albizia'");
        if (atMost == null)
        {
          out.append("0");
        }
        else
        {
          out.append(atMost);
        }
        out.append(", [");
        Iterator<Node> i = _children.iterator();
        while (i.hasNext())
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
          {
            out.append(", ");
          }
        }
        out.append("] )");
        break;
      }

      case ITE:
      {
        Iterator<Node> i = _children.iterator();
        out.append("( ");
        // Exactly three children are read: the condition, the then-branch and the else-branch.
        // Fewer children make next() throw NoSuchElementException.
        i.next().printDAGFormula(out);
        out.append(" ? ");
        i.next().printDAGFormula(out);
        out.append(" : ");
        i.next().printDAGFormula(out);
        out.append(" )");
        break;
      }

      case EXISTS:
      case FORALL:
      case COFACTOR:
      {
        out.append(_type.ToStringDag());
        out.append(" ");
        int cpt = 1;
        int nbr = _children.size();
        Iterator<Node> i =  _children.iterator();
        while (i.hasNext())
        {
          i.next().printDAGFormula(out);
          // With nbr children, the first nbr-2 are followed by ", " and the last two by " ". For 3
          // children a, b, c this writes "a, b c " after the operator keyword.
          out.append((cpt++ < nbr - 1) ? ", " : " ");
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public String toString()
  {
    // Appends to a StringWriter never throw IOException, so the empty catch is never reached here.
    StringWriter sw = new StringWriter(128);
    try
    {
      printDAGFormula(sw);
    }
    catch (IOException ex)
    {
    }

    return sw.toString();
  }

  /** Classe de fonction de visite de noeud. */
  public static abstract class FunctionTravelNode
  {
    /** positionne pour arrété le passage par le noeud enfant */
    boolean stopRecurse = false;

    /**
     * Operation a effectuer lorsque le noeud est sélectionné. la valeur de retour indique si la recherche s'arrete ou
     * non
     *
     * @param node le noeud à traiter
     * @param userData une donnée spécifique à l'appel
     */
    public boolean onGo(Node node, Object userData)
    {
      return true;
    }

    /**
     * Operation a effectuer lorsque le noeud est passé. la valeur de retour indique si la recherche s'arrete ou non
     *
     * @param node le noeud à traiter
     * @param userData une donnée spécifique à l'appel
     */
    public boolean onReturn(Node node, Object userData)
    {
      return true;
    }
  }

  /**
   * Parcours d'une liste de noeud vers les enfants. Effectue une action particulière par traversée.
   * Le passage par le premier noeud fait un appel à onGo lorsque l'on sélectionne le noeud, puis un appel à onReturn
   * lorsque l'on recolte le noeud. Les appels empile dans un environnement userData.
   *
   * @param f la fonction a executer
   * @param userData un environnement de donnée réservé pour l'appel de la fonction.
   * @return true si tout les noeud ont été traités, sinon false.
   */
  public boolean travelToChildren(FunctionTravelNode f, Object userData)
  {
    // Returning false from onGo or onReturn ends only this node's visit. Each child's result is
    // ignored, so siblings and ancestors are still visited. Setting stopRecurse in onGo skips both
    // the children and onReturn of this node. A shared node is visited once per path that leads to
    // it.
    if (!f.onGo(this, userData))
    {
      return false;
    }
    if (f.stopRecurse)
    {
      f.stopRecurse = false; //  on réinitialise le flag pour la prochaine visite.
      return true;
    }
    if (!isLeaf())
    {
      for (Iterator<Node> iterator = _children.iterator(); iterator.hasNext();)
      {
        Node child = iterator.next();

        child.travelToChildren(f, userData);
      } // fin pour chaque fils        
    } // fin si il y a des fils    
    if (!f.onReturn(this, userData))
    {
      return false;
    }

    return true;
  }

  /**
   * Parcours d'une liste de noeud vers les parents. Effectue une action particulière par traversée.
   * Le passage par le premier noeud fait un appel à onGo lorsque l'on sélectionne le noeud, puis un appel à onReturn
   * lorsque l'on recolte le noeud. Les appels empile dans un environnement userData.
   *
   * @param f la fonction a executer
   * @param userData un environnement de donnée réservé pour l'appel de la fonction.
   * @return true si tout les noeud ont été traités, sinon false.
   */
  public boolean travelToParents(FunctionTravelNode f, Object userData)
  {
    // This follows the same rules as travelToChildren, walking up through _parents.
    if (!f.onGo(this, userData))
    {
      return false;
    }
    if (f.stopRecurse)
    {
      f.stopRecurse = false; //  on réinitialise le flag pour la prochaine visite.
      return true;
    }
    if (!isRoot())
    {
      for (Iterator<Node> iterator = _parents.iterator(); iterator.hasNext();)
      {
        Node parent = iterator.next();

        parent.travelToParents(f, userData);
      } // fin pour chaque parent        
    } // fin si il y a des parents    
    if (!f.onReturn(this, userData))
    {
      return false;
    }

    return true;
  }

  public boolean isAssociativeCommutativeOperator()
  {
    // Any type not listed returns true, including NOT, NAND, NOR, IFF, XOR, ATLEAST and
    // CARDINALITY.
    switch (getType())
    {
      case VAR ->
      {
        return false;
      }
      case FALSE ->
      {
        return false;
      }
      case TRUE ->
      {
        return false;
      }
      case IMPLY ->
      {
        return false;
      }
      case ITE ->
      {
        return false;
      }
      case EXISTS->
      {
        return false;
      }
      case FORALL->
      {
        return false;
      }
      case COFACTOR->
      {
        return false;
      }
      default -> {
        return true;
      }
    }
  }

  public void shuffleAssociativeCommutativeOperators(Random rnd)
  {
    if (this.getChildrenNumber() <= 1)
    {
      return;
    }
    if (!isAssociativeCommutativeOperator())
    {
      return;
    }
    // Shuffling keeps the value of every type that reaches here, since each depends only on its
    // set of children or on their count of true values. NOT, having one child, leaves at the first
    // test.
    Collections.shuffle(_children, rnd);
  }

  //---------------------------------------------------------------------------------------
  public Node getCopy(CopyUtility util, Store store)
  {
    // util maps each source node to its copy, so a node shared by several parents is copied once
    // and the sharing is kept. TRUE and FALSE map to the store's own constants rather than to new
    // nodes. The mapping is recorded only after copy() returns.
    Object ref = util.getRef(this);
    if (ref == null)
    {
      Node copy = null;
      switch (_type)
      {
        case FALSE:
          copy = store.createFalse();
          break;
        case TRUE:
          copy = store.createTrue();
          break;
        default:
          copy = new Node();
          copy.copy(this, util, store);
          break;
      }
      util.setRef(this, copy);
      return copy;
    }
    else
    {
      return (Node) ref;
    }
  }

  /**
   * Effectue la copie de la source vers this.
   */
  private void copy(Node src, CopyUtility util, Store store)
  {
    // The BDD flag, BDD links and simulation value are not copied, so they start at their
    // defaults.
    _label = src.getLabel();
    if (src.getAttributes() != null)
    {
      _attributes = new TreeMap<>();
      _attributes.putAll(src.getAttributes());
    }
    _flag = src.getFlag();
    _name = src._name;
    _indice = src._indice;
    if (src.getDistribution() != null)
    {
      _distribution = src.getDistribution().getCopy(util, store);
    }
    _id = src._id;
    _type = src._type;
    // Parents are not copied directly. Each copied parent re-adds itself through addParent, so the
    // copy's parents are only the copied ones.
    if (src.getChildrenNumber() > 0)
    {
      _children = new ArrayList<Node>();
      for (Node childSrc : src.getChildren())
      {
        Node childDst = childSrc.getCopy(util, store);
        _children.add(childDst);
        childDst.addParent(this);
      }
    }
  }
}
