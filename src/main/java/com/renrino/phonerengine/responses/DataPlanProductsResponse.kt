package com.renrino.phonerengine.responses

import com.renrino.phonerengine.PhonerObject

/** The data plans on sale: one node a plan ("Product"). */
class DataPlanProductsResponse(node: PhonerObject) {
    val products: List<PhonerObject> = node.children("Product")
}
