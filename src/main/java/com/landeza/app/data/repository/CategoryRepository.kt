package com.landeza.app.data.repository

import com.landeza.app.data.Taxonomy
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.CategoryNode
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.CategoryDto
import com.landeza.app.data.remote.CreateCategoryRequest
import com.landeza.app.data.remote.UpdateCategoryRequest
import com.landeza.app.ui.AppLanguageState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The category tree: the seeded taxonomy merged with the user's backend categories.
 *
 * Ids: a seeded category keeps its taxonomy id locally (e.g. "exp.food.groceries"); its backend id
 * is the id of the backend category whose `key` is that taxonomy id, or the taxonomy id itself
 * while the backend has not listed it. A custom category's local id is "c:<backendId>".
 *
 * [CategoryNode.vis] is the parent's look: "auto" keeps the seeded glyph and colour (a custom one
 * guesses a plan icon from its name); any plan-icon key takes that icon's glyph and colour. Subs
 * take their parent's colour. A seeded parent whose backend `showInPriority` is false is hidden.
 */
class CategoryRepository(private val api: ApiService = ApiClient.api) {
    private val _nodes = MutableStateFlow(build(emptyList()))
    val nodes: StateFlow<List<CategoryNode>> = _nodes.asStateFlow()
    private val hidden = MutableStateFlow<Set<String>>(emptySet())
    /** The hidden parents' ids; it changes when one is hidden or shown, while [nodes] may stay equal. */
    val hiddenIds: StateFlow<Set<String>> = hidden.asStateFlow()

    fun node(id: String): CategoryNode? = _nodes.value.firstOrNull { it.id == id }

    fun backendIdFor(localId: String): String? = node(localId)?.backendId

    fun idForBackendId(backendId: String?): String? {
        if (backendId == null) return null
        return _nodes.value.firstOrNull { it.backendId == backendId }?.id
            ?: Taxonomy.categories.firstOrNull { it.id == backendId }?.id
    }

    fun displayName(node: CategoryNode): String =
        if (AppLanguageState.current.value == AppLanguage.EN) node.nameEn else node.name

    fun name(id: String): String {
        node(id)?.let { return displayName(it) }
        val t = Taxonomy.transfer
        return if (id == t.id) (if (AppLanguageState.current.value == AppLanguage.EN) t.nameEn else t.name) else ""
    }

    /** The name with its parent's for a subcategory: "Alimentación · Mercado". */
    fun label(id: String): String {
        val parent = node(id)?.parentId ?: return name(id)
        return "${name(parent)} · ${name(id)}"
    }

    fun glyph(id: String): List<String> = node(id)?.glyph
        ?: if (id == Taxonomy.transfer.id) Taxonomy.transfer.glyph else Taxonomy.planIcon("other").glyph

    fun color(id: String): Long = node(id)?.color
        ?: hex(if (id == Taxonomy.transfer.id) Taxonomy.transfer.color else Taxonomy.planIcon("other").color)

    fun children(parentId: String): List<CategoryNode> = _nodes.value.filter { it.parentId == parentId }

    fun parents(income: Boolean, includeHidden: Boolean): List<CategoryNode> =
        _nodes.value.filter { it.parentId == null && it.income == income && (includeHidden || it.id !in hidden.value) }

    suspend fun create(income: Boolean, parentId: String?, name: String, vis: String) {
        api.createCategory(
            CreateCategoryRequest(
                name = name.trim(),
                type = if (income) TransactionType.INCOME else TransactionType.EXPENSE,
                parentId = parentId?.let { backendIdFor(it) },
                vis = vis,
            )
        )
        refresh()
    }

    suspend fun update(id: String, name: String, vis: String?, showInPriority: Boolean?) {
        api.updateCategory(backendIdFor(id) ?: id, UpdateCategoryRequest(name.trim(), vis, showInPriority))
        refresh()
    }

    suspend fun delete(id: String) {
        api.deleteCategory(backendIdFor(id) ?: id)
        refresh()
    }

    suspend fun refresh() {
        val dtos = api.getCategories()
        hidden.value = dtos.filter { it.key != null && it.parentId == null && it.showInPriority == false }.map { it.key!! }.toSet()
        _nodes.value = build(dtos)
    }

    internal fun clear() {
        hidden.value = emptySet()
        _nodes.value = build(emptyList())
    }

    /** The backend (categoryId, subcategoryId) of a local id: a sub sends its parent as the category. */
    internal fun wire(localId: String?): Pair<String?, String?> {
        val n = localId?.let { node(it) } ?: return null to null
        return if (n.parentId != null) backendIdFor(n.parentId) to n.backendId else n.backendId to null
    }

    private fun build(dtos: List<CategoryDto>): List<CategoryNode> {
        val byKey = dtos.filter { it.key != null }.associateBy { it.key!! }
        val localOf = HashMap<String, String>()
        for (t in Taxonomy.categories) localOf[byKey[t.id]?.id ?: t.id] = t.id
        for (d in dtos) if (d.key == null) localOf[d.id] = "c:${d.id}"
        val out = ArrayList<CategoryNode>()
        for (t in Taxonomy.categories) {
            val dto = byKey[t.id]
            // A renamed seed shows the user's name in both languages.
            val renamed = dto != null && dto.name != t.name
            out += CategoryNode(
                id = t.id, name = if (renamed) dto.name else t.name, nameEn = if (renamed) dto.name else t.nameEn,
                parentId = t.parentId, income = t.type == "income", custom = false,
                color = hex(t.color), glyph = t.glyph, vis = dto?.vis ?: t.vis, backendId = dto?.id ?: t.id,
            )
        }
        for (d in dtos) if (d.key == null) out += CategoryNode(
            id = "c:${d.id}", name = d.name, parentId = d.parentId?.let { localOf[it] },
            income = d.type == TransactionType.INCOME, custom = true,
            color = hex(Taxonomy.planIcon("other").color), glyph = Taxonomy.planIcon("other").glyph,
            vis = d.vis ?: "auto", backendId = d.id,
        )
        // Resolve the look: parents first, then subs take their parent's colour.
        val parents = out.filter { it.parentId == null }.associate { p ->
            val icon = when {
                p.vis != "auto" && Taxonomy.planIcons.any { it.key == p.vis } -> Taxonomy.planIcon(p.vis)
                p.custom -> Taxonomy.planIcon(Taxonomy.guessPlanIcon(p.name) ?: "other")
                else -> null
            }
            p.id to (icon?.let { p.copy(color = hex(it.color), glyph = it.glyph) } ?: p)
        }
        return out.map { n ->
            val parent = n.parentId?.let { parents[it] } ?: return@map parents[n.id] ?: n
            n.copy(color = parent.color, glyph = if (n.custom) parent.glyph else n.glyph)
        }
    }

    private fun hex(s: String): Long = 0xFF000000L or s.removePrefix("#").toLong(16)
}
