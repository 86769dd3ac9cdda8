/*
 * Converts a SMILES string from a JSON spec into chemistry-diagram JSON. The string is checked,
 * parsed with OpenChemLib, screened for size and unsupported atoms, and laid out with seeded 2D
 * coordinates. The layout is then scaled and centred, and written out as atom and bond arrays
 * linked by "A"-prefixed indices. Most rejections throw from require or error with a user-facing
 * message.
 */
package com.quadabex.study.diagram

import com.actelion.research.chem.Molecule
import com.actelion.research.chem.SmilesParser
import com.actelion.research.chem.StereoMolecule
import com.actelion.research.chem.coords.CoordinateInventor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object SmilesDrawing {
    private val alphabet = Regex("[A-Za-z0-9@+\\-\\[\\]()=#%./\\\\:]+")

    // Fixed seed so the same SMILES always gets the same layout.
    private const val SEED = 375_092_958_537L

    fun explicit(spec: JSONObject): JSONObject {
        val smiles = spec.getString("smiles")
        // The allowed characters cover SMILES atoms, bonds, charges, ring closures and stereo
        // marks. An empty string, any other character or more than 400 characters is rejected
        // before parsing.
        require(smiles.length in 1..400 && alphabet.matches(smiles)) { "SMILES格式无效或超出长度限制" }
        // A colon directly followed by a digit is refused as an atom-map number, while a colon
        // elsewhere still passes as an aromatic bond.
        require(!Regex(":\\d").containsMatchIn(smiles)) { "当前不支持SMILES原子映射，请使用显式原子标签" }
        val molecule = StereoMolecule()
        SmilesParser().parse(molecule, smiles.toByteArray(Charsets.UTF_8), false, true)
        require(molecule.allAtoms in 1..80 && molecule.allBonds <= 120) { "分子过大，请拆分为多张题图" }
        molecule.ensureHelperArrays(Molecule.cHelperNeighbours)
        for (atom in 0 until molecule.allAtoms) {
            require(molecule.getAtomicNo(atom) in 1..118) { "不支持通配或伪原子" }
            require(molecule.getAtomRadical(atom) == 0) { "自由基请使用显式反应机理图" }
            require(molecule.getOccupiedValence(atom) <= molecule.getMaxValence(atom)) { "原子价态无效" }
        }
        CoordinateInventor().apply { setRandomSeed(SEED); invent(molecule) }
        val minX = (0 until molecule.allAtoms).minOf { molecule.getAtomX(it) }
        val maxX = (0 until molecule.allAtoms).maxOf { molecule.getAtomX(it) }
        val minY = (0 until molecule.allAtoms).minOf { molecule.getAtomY(it) }
        val maxY = (0 until molecule.allAtoms).maxOf { molecule.getAtomY(it) }
        // Catches non-finite layout output; minOf and maxOf cannot hit an empty range here because
        // the size check guarantees at least one atom.
        require(listOf(minX, maxX, minY, maxY).all { it.isFinite() }) { "分子坐标生成失败" }
        // Fit the molecule into a 430 x 250 box centred at (300, 200).
        val scale = minOf(
            430.0 / max(1.0, maxX - minX),
            250.0 / max(1.0, maxY - minY),
        )
        val atoms = JSONArray()
        for (atom in 0 until molecule.allAtoms) {
            // A span below 1.0 counts as 1.0, so a lone atom gets scale min(430, 250) = 250 and
            // lands exactly at (300, 200). Spans of 4 by 1 give min(107.5, 250) = 107.5.
            atoms.put(JSONObject()
                .put("id", "A$atom")
                .put("element", molecule.getAtomLabel(atom))
                .put("x", 300.0 + (molecule.getAtomX(atom) - (minX + maxX) / 2.0) * scale)
                .put("y", 200.0 + (molecule.getAtomY(atom) - (minY + maxY) / 2.0) * scale)
                .put("hydrogens", molecule.getImplicitHydrogens(atom))
                .put("charge", molecule.getAtomCharge(atom))
                .put("isotope", molecule.getAtomMass(atom)))
        }
        val bonds = JSONArray()
        for (bond in 0 until molecule.allBonds) {
            // Single, double and triple bonds share the plain style because the order field
            // carries the multiplicity; any other type aborts the whole conversion.
            val style = when (molecule.getBondType(bond)) {
                Molecule.cBondTypeSingle,
                Molecule.cBondTypeDouble,
                Molecule.cBondTypeTriple -> "plain"
                Molecule.cBondTypeUp -> "wedge"
                Molecule.cBondTypeDown -> "hashed"
                Molecule.cBondTypeCross -> "crossed"
                else -> error("当前不支持该类化学键，请使用显式题图")
            }
            bonds.put(JSONObject()
                .put("from", "A${molecule.getBondAtom(0, bond)}")
                .put("to", "A${molecule.getBondAtom(1, bond)}")
                .put("order", molecule.getBondOrder(bond))
                .put("style", style))
        }
        // The spec must supply alt text, while skeletal defaults to true.
        return JSONObject()
            .put("version", 1)
            .put("kind", "chemistry")
            .put("mode", "structure")
            .put("alt", spec.getString("alt"))
            .put("skeletal", spec.optBoolean("skeletal", true))
            .put("atoms", atoms)
            .put("bonds", bonds)
    }
}
