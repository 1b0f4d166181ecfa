package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ALBIZIA.
 * Heuristic evol A3.
 */
public class HeuristicDWAMIY90b extends Heuristic
{
    /**
     * Per-node state. _iNbrSons counts the direct children not yet finished. When it reaches zero
     * the node is finished, and weight propagation skips it from then on.
     */
    static class NodeInfo
    {
		Node _node;
        boolean _bFinnish = false; // fin de la recherche de la feuille
        int _iNbrSons = 0; // Nombre de sommets fils directs terminaux
        boolean _bFlag = false; // Temporary
        double _dWeight = 1.0; // Weight
    }
    
	/**
	 * Informations associees a un sommet.
	 */
	ArrayList<NodeInfo> _infos;
    
	private int _nbrLeaves = 0;
	private int _curLeaves = 0;
	
    public HeuristicDWAMIY90b(Store store)
    {
    	super(store);
        
        Collection<NodeInfo> deletedNodes = new ArrayList<NodeInfo>();
        
        // Ajout des informations relatives a chaque sommet.
        _infos = new ArrayList<NodeInfo>(store._nodes.size());
        for (Node node : store._nodes.values())
        {
        	int idNode = node.getID();
        	// Pads the list so that set() works for any ID. IDs with no node stay null.
        	while (_infos.size() <= idNode)
        	{
        		_infos.add(null);
        	}
        	NodeInfo infoNode = new NodeInfo();
        	infoNode._iNbrSons = node.getChildrenNumber();
        	if (0 == infoNode._iNbrSons)
        	{
        		// A leaf starts at 1, so a single deletePrivateCircuit_rec call brings it to zero
        		// and marks it finished.
        		infoNode._iNbrSons = 1;
        		if (node.getType() != AlbiNode.Type.VAR)
        		{
        			// Non-VAR leaves are finished here and are never chosen. Only VAR leaves count
        			// towards _nbrLeaves.
        			deletedNodes.add(infoNode);
        		}
        		else
        		{
        			// Permet de mesurer la progression.
        			_nbrLeaves++;
        		}
        	}
        	infoNode._node = node;
        	_infos.set(idNode, infoNode);
        }
        
        // This runs after the loop because the deletion walks up to parent infos, which must all
        // exist by then.
        for (NodeInfo infoNode : deletedNodes)
        {
        	deletePrivateCircuit_rec(infoNode);
        }
    }

    
    /**
     * Pour le debug.
     */
    @Override
    protected String getRenameStoreAppender(Node var)
    {
    	NodeInfo info = _infos.get(var.getID());
    	if (null == info)
    	{
    		return null;
    	}
    	return new StringBuffer(12)
    	.append("s").append(info._iNbrSons)
    	.append(":w").append(info._dWeight)
    	.toString();
    }
    /**
     * Propagation et Mise a jour Poids propage. dWeight et recherche de la meilleure feuille. 
     */
    private NodeInfo propageWeight_rec(Node curNode, double weight, 
    		NodeInfo choiceInfo, AlbiControlCompute ctrl)
    {
    	// Arret eventuel.
    	if (ctrl.requestStop())
    	{
    		return choiceInfo;
    	}
    	
    	// Si deja propage, on s'arrete
    	NodeInfo curInfo = _infos.get(curNode.getID());
    	// A finished node receives no weight and is not descended.
    	if (curInfo._bFinnish) // deja propage ou pb evol avec FLAG => circuit
    		return choiceInfo;
    	// Weight accumulates, so a leaf reached through several paths gets the sum of its shares.
    	curInfo._dWeight += weight;
    	if (curNode.isLeaf() && curNode.getType() == AlbiNode.Type.VAR)
    	{
    		// The strict comparison keeps the earlier leaf on ties.
    		if (null == choiceInfo || 
    			choiceInfo._dWeight < curInfo._dWeight)
    		{
    			return curInfo;
    		}
    	}
    	else if (curNode.getChildrenNumber() > 0)
    	{
    		for (Node child : curNode.getChildren())
    		{
    			// The share is divided by unfinished children only. Finished children are still
    			// visited but return at once. Example: weight 1.0 over 4 children, 2 of them
    			// finished, gives 0.5 to each of the other two.
    			choiceInfo = propageWeight_rec(child, weight/curInfo._iNbrSons, 
    					choiceInfo, ctrl);
    		}
    	}
	
    	return choiceInfo;
    }
    
    /**
     * Detruit le sous graphe general qui va de curnode vers les feuilles et
     * qui ne genere qu'une sous-expression de la racine.
     * @param curInfo
     */
    private void deletePrivateCircuit_rec(NodeInfo curInfo)
    {
    	// Each finished child decrements its parent once. A parent finishes, and passes the
    	// decrement upward, only when its last unfinished child finishes.
    	curInfo._iNbrSons--;
    	if (0 == curInfo._iNbrSons) // fini de traiter ce sommet
    	{
    		curInfo._bFinnish = true;
    		// les parents ne sont pas finnis forcement.
    		for (AlbiNode parent : curInfo._node.getParents())
    		{
    			NodeInfo parentInfo = _infos.get(((Node)parent).getID());
    			deletePrivateCircuit_rec(parentInfo);
    		}
    	}
    }
    
    /**
     * Traitement de chaque sommet racine.
     */
    private void treatmentRoot(Node root, List<Node> result, AlbiControlCompute ctrl)
    {
    	// Si la racine est finnie on arrete le travail
    	NodeInfo rootInfo = _infos.get(root.getID());
    	// A root whose leaves were all taken by an earlier root is already finished and adds
    	// nothing.
    	while (!rootInfo._bFinnish && !ctrl.requestStop())
    	{
    		// Raz Mark et poids des sommets non finis.
    		for (NodeInfo nodeInfo : _infos)
    		{
    			if (null == nodeInfo || nodeInfo._bFinnish)
    			{
    				continue;
    			}
    			nodeInfo._bFlag = false;
    			nodeInfo._dWeight = 0.0;
    		}
    		
    		// Propagation et Mise a jour Poids propage. dWeight.
        	NodeInfo choiceInfo = propageWeight_rec(root, 1.0, null, ctrl);
        	// Aucune feuille trouvee (arret demande).
        	if (null == choiceInfo)
        	{
        		break;
        	}
        	
        	// Ajout de la feuille a la liste des feuilles.
        	result.add(choiceInfo._node);
        	
        	// Detruit le sous graphe general qui va de choiceNode
        	// vers les feuilles et qui ne donne qu'une sous-expression de la racine.
        	deletePrivateCircuit_rec(choiceInfo);
        	
        	// Update progress.
            ctrl.updateProgress((double) ++_curLeaves / _nbrLeaves);
    	}
    }
    
    /**
     * Methode qui calcule la liste indexee des ArrayList.
     */
    @Override
    public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
    {
    	ctrl.startProgress();
    	
        // Lire les racines.
        List<Node> roots = getStore().getRoots();
        
        // Si deux racines, on peut les ordonner afin d'optimiser la recherche.
        if (roots.size() > 1)
        {
	        Map<Node, Long> weights = computeWeights(roots);
	        Collections.sort(roots, new WeightComparator(weights));
        }
        
        // Probleme de dimensionnement au pire
        List<Node> result = new ArrayList<Node>(_nbrLeaves);
        
        // Pour chaque racines, creation d'un arbre couvrant.
        for (Node node : roots)
        {
        	treatmentRoot(node, result, ctrl);
        }
        
        // A stop discards the partial list and returns null.
        if (ctrl.requestStop())
        {
        	result = null;
        }
		return result;
    }
}
